/*
 * Sends authorized calls to the provider's REST API and returns a parsed JSON object or array, or
 * null for empty replies. Each call must pass a path allowlist and a shared one-minute rate window
 * that also honours any cooldown the server imposes. The caller's scope and allowed check are
 * re-run around each blocking step, and provider errors map to fixed ApiFailure codes.
 */
package tv.tornelia.app

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class RdApiClient(
    private val origin: HttpUrl,
    private val client: OkHttpClient,
    private val now: () -> Long,
    private val maxRequests: Int,
) {
  constructor() : this(
      "https://api.real-debrid.com/rest/1.0/".toHttpUrl(),
      transport(),
      System::currentTimeMillis,
      200,
  )

  /**
   * Holds the send times of calls admitted in the last minute, oldest first, and also serves as
   * the lock guarding cooldownUntil.
   */
  private val requests = ArrayDeque<Long>()
  private var cooldownUntil = 0L

  fun request(
      credential: RdDeviceCredential,
      path: String,
      query: Map<String, String> = emptyMap(),
      form: Map<String, String>? = null,
      scope: TvRequestScope? = null,
      allowed: () -> Boolean = { true },
      beforeMutation: () -> Unit = {},
      onWriteStarted: () -> Unit = {},
  ): Any? {
    checkOwner(scope, allowed)
    // Only the fixed endpoints pass, plus an info/selectFiles id of 1 to 128 safe characters;
    // because the id cannot contain a slash, addPathSegments adds exactly one segment for it.
    require(path in setOf("user", "downloads", "torrents", "torrents/addMagnet", "unrestrict/link") ||
        Regex("torrents/(?:info|selectFiles)/[A-Za-z0-9_-]{1,128}").matches(path))
    // A form marks a write, so the hook runs first and ownership is re-checked in case it changed
    // meanwhile.
    if (form != null) {
      beforeMutation()
      checkOwner(scope, allowed)
    }
    synchronized(requests) {
      val instant = now()
      // Drop timestamps older than the one-minute rate window.
      while (requests.isNotEmpty() && instant - requests.first >= 60_000) requests.removeFirst()
      // With the default limit of 200, a 201st call inside one minute fails locally with 429; the
      // slot is taken before sending, so calls that later fail still count.
      if (instant < cooldownUntil || requests.size >= maxRequests) {
        throw ApiFailure(429, "provider_rate_limit")
      }
      requests.addLast(instant)
    }
    val url = origin.newBuilder().addPathSegments(path).apply {
      query.forEach { (name, value) -> addQueryParameter(name, value) }
    }.build()
    val builder = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer ${credential.key}")
        .header("Accept", "application/json")
        .header("User-Agent", "TorneLia-TV/${BuildConfig.VERSION_NAME}")
    if (form != null) {
      val body = FormBody.Builder().apply { form.forEach { (name, value) -> add(name, value) } }.build()
      // The FormBody is wrapped only to report one-shot, so OkHttp never transmits the write body
      // a second time.
      builder.post(object : RequestBody() {
        override fun contentType() = body.contentType()
        override fun contentLength() = body.contentLength()
        override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
        override fun isOneShot() = true
      })
    }
    val call = client.newCall(builder.build())
    // Cancelling the scope cancels the in-flight call; the registration is closed in finally.
    val registration = scope?.register { call.cancel() }
    return try {
      checkOwner(scope, allowed)
      if (form != null) onWriteStarted()
      call.execute().use { response ->
      checkOwner(scope, allowed)
      when (response.code) {
        // An upstream 401 becomes 409, leaving 401 for connection_changed from checkOwner.
        401 -> throw ApiFailure(409, "provider_authentication")
        403 -> throw ApiFailure(403, "provider_permission")
        429 -> {
          // Retry-After is read as whole seconds clamped to 1..600, or 60 if absent or unparsable;
          // a value of 1200 blocks all calls for 600000 ms.
          val seconds = response.header("Retry-After")?.toLongOrNull()?.coerceIn(1, 600) ?: 60
          synchronized(requests) { cooldownUntil = maxOf(cooldownUntil, now() + seconds * 1000) }
          throw ApiFailure(429, "provider_rate_limit")
        }
      }
      // Redirects are disabled, so any 3xx reply also lands here as 502.
      if (!response.isSuccessful) throw ApiFailure(502, "provider_unavailable")
      if (response.code == 204) return null
      val bytes = ByteArrayOutputStream()
      response.body?.byteStream()?.use { input ->
        val buffer = ByteArray(8_192)
        while (true) {
          // Ownership is re-checked for each 8 KiB chunk, and a body that would exceed
          // MAX_RESPONSE_BYTES is rejected before buffering further.
          checkOwner(scope, allowed)
          val read = input.read(buffer)
          if (read < 0) break
          if (bytes.size() + read > MAX_RESPONSE_BYTES) throw ApiFailure(502, "provider_response")
          bytes.write(buffer, 0, read)
        }
      }
      checkOwner(scope, allowed)
      val text = bytes.toString("UTF-8")
      if (response.code == 202 && text.isBlank()) return null
      val parsed = try {
        JSONTokener(text).nextValue()
      } catch (error: Exception) {
        throw ApiFailure(502, "provider_response")
      }
      // A bare string or number is valid JSON but is still rejected.
      if (parsed !is JSONObject && parsed !is JSONArray) {
        throw ApiFailure(502, "provider_response")
      }
        parsed
      }
    } catch (conflict: RdWriteLedgerConflict) {
      // Each handler re-checks ownership first, so cancellation or a changed connection replaces
      // the original error.
      checkOwner(scope, allowed)
      throw conflict
    } catch (error: RdWriteLedgerException) {
      checkOwner(scope, allowed)
      throw error
    } catch (failure: ApiFailure) {
      checkOwner(scope, allowed)
      throw failure
    } catch (error: Exception) {
      // Any other transport error is reported as a provider outage.
      checkOwner(scope, allowed)
      throw ApiFailure(502, "provider_unavailable")
    } finally {
      registration?.close()
    }
  }

  private fun checkOwner(scope: TvRequestScope?, allowed: () -> Boolean) {
    scope?.throwIfCancelled()
    if (!allowed()) throw ApiFailure(401, "connection_changed")
  }

  companion object {
    const val MAX_RESPONSE_BYTES = 8_000_000

    /**
     * No redirects and no connection retries, and each call may take at most 20 seconds overall.
     */
    internal fun transport() = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
  }
}
