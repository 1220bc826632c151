/*
 * Sends one playback-progress entry as a JSON POST to the server's /api/tv/progress endpoint,
 * authenticated with a bearer credential. It reads a size-capped reply and keeps a receipt of the
 * result. confirmationFor then checks that receipt to decide whether an entry counts as confirmed
 * even when the server did not accept it. It depends on post having run first for the same entry,
 * and post clears the receipt at its start, so a failed post leaves none behind.
 */
package tv.tornelia.app

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class TvProgressTransport(server: String, private val credential: String) {
    private data class Receipt(val session: String, val sequence: Int, val confirmed: Boolean)
    /**
     * Volatile so a confirmationFor call on another thread sees the latest receipt; it stays null
     * after a post that threw.
     */
    @Volatile private var lastReceipt: Receipt? = null
    private val base = UrlPolicy.server(server, false)
    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check and becomes an
     * ApiFailure; callTimeout caps the whole exchange at 5 s.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(2, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS).callTimeout(5, TimeUnit.SECONDS).build()

    fun post(entry: PendingTvProgress): Boolean {
        // Cleared first so an exception below cannot leave an earlier entry's receipt in place.
        lastReceipt = null
        // Milliseconds become fractional seconds, e.g. 90500 ms is sent as 90.5.
        val body = JSONObject().put("sessionId", entry.sessionId).put("sequence", entry.sequence)
            .put("positionSeconds", entry.positionMs / 1000.0)
            .put("durationSeconds", entry.durationMs / 1000.0)
            .put("completed", entry.completed)
        val request = Request.Builder().url("$base/api/tv/progress")
            .header("Authorization", "Bearer $credential").header("Accept", "application/json")
            .header("User-Agent", "TorneLia-TV/${BuildConfig.VERSION_NAME}")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val response = client.newCall(request).execute()
        response.use {
            val buffer = ByteArrayOutputStream(); var total = 0
            // Reads in 512-byte chunks and throws once the running total passes 8192 bytes, before
            // anything is parsed.
            it.body?.byteStream()?.use { input -> val bytes = ByteArray(512); while (true) { val n = input.read(bytes); if (n < 0) break; total += n; if (total > 8192) throw ApiFailure(502, "invalid_progress_response"); buffer.write(bytes, 0, n) } }
            // An empty or non-JSON body becomes an empty object, so the error path below falls
            // back to "request_failed".
            val json = try { JSONObject(buffer.toString("UTF-8")) } catch (_: Exception) { JSONObject() }
            if (!it.isSuccessful) throw ApiFailure(it.code, json.optString("code", "request_failed"))
            // The field must be a real JSON boolean; a string such as "true" is rejected.
            if (!json.has("accepted") || json.opt("accepted") !is Boolean) {
                throw ApiFailure(502, "invalid_progress_response")
            }
            val accepted = json.getBoolean("accepted")
            lastReceipt = Receipt(
                entry.sessionId,
                entry.sequence,
                accepted || json.opt("confirmed") == true,
            )
            return accepted
        }
    }

    /**
     * Accepted alone is enough; otherwise the last receipt must match this entry's session and
     * sequence and be confirmed.
     */
    fun confirmationFor(entry: PendingTvProgress, accepted: Boolean): Boolean {
        val receipt = lastReceipt
        return accepted || (receipt != null && receipt.session == entry.sessionId &&
            receipt.sequence == entry.sequence && receipt.confirmed)
    }
}
