/*
 * Fetches a small JSON release description from the configured server and checks its fields,
 * including that the archive URL is HTTPS on the server's own host and port. It then streams the
 * archive into a temp file while hashing it, and checks the packaged app's identity, version,
 * flags and signer. check comes first, download returns a TvVerifiedUpdate, and revalidate repeats
 * the hash and inspection on that kept file just before install. Every request goes through fetch,
 * which ties scope cancellation to the OkHttp call. Failures become a TvUpdateException with a
 * Reason, and a file that fails a check after download is deleted.
 */
package tv.tornelia.app

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject
import org.json.JSONTokener
import tv.tornelia.app.TvUpdateException.Reason

/**
 * Checks the server for a newer release, downloads it into [cacheDir] and verifies the file before
 * it is handed to the installer. Calls block, so they run on a worker thread.
 */
internal class TvUpdateClient(
    private val cacheDir: File,
    private val inspector: TvUpdateArchiveInspector,
    private val installedVersionCode: Long,
) {
    // Redirects are not followed, so the file can only come from the origin that check approved.
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Returns the published release, or null when it is not newer than the installed one. */
    fun check(scope: TvRequestScope): TvUpdateRelease? {
        // An unusable configured server URL is reported as an HTTP failure instead of an
        // IllegalArgumentException.
        val origin: String = try {
            UrlPolicy.server(BuildConfig.DEFAULT_SERVER_URL, BuildConfig.DEBUG)
        } catch (_: IllegalArgumentException) {
            fail(Reason.HTTP)
        }
        val text = fetch("$origin/api/tv/update", "application/json", scope) { body ->
            val source = body.source()
            // request returns true only when MAX_RELEASE_BYTES + 1 bytes can be buffered, so a
            // 16385-byte body fails before decoding while exactly 16384 bytes passes.
            if (source.request(MAX_RELEASE_BYTES + 1)) fail(Reason.TOO_LARGE)
            source.readUtf8()
        }
        // A parse error, an array or any other non-object value all end as INVALID_RELEASE.
        val json = try {
            JSONTokener(text).nextValue() as? JSONObject
        } catch (_: Exception) {
            null
        } ?: fail(Reason.INVALID_RELEASE)
        val release = TvUpdateRelease(
            versionCode = json.whole("versionCode"),
            versionName = json.text("versionName"),
            bytes = json.whole("bytes"),
            sha256 = json.text("sha256"),
            signerSha256 = json.text("signerSha256"),
            url = json.text("url"),
        )
        val url = release.url.toHttpUrlOrNull()
        val server = origin.toHttpUrlOrNull()
        // Both digests must be exactly 64 lowercase hex characters, because HEX has no case
        // option.
        if (release.versionCode <= 0 || release.versionName.isBlank() || release.bytes <= 0 ||
            !HEX.matches(release.sha256) || !HEX.matches(release.signerSha256) ||
            url == null || server == null || !url.isHttps || url.host != server.host ||
            url.port != server.port
        ) {
            fail(Reason.INVALID_RELEASE)
        }
        // The size cap is checked after field validation, so malformed data reports
        // INVALID_RELEASE first.
        if (release.bytes > MAX_ARCHIVE_BYTES) fail(Reason.TOO_LARGE)
        // An equal or older version code gives null, not an error.
        return release.takeIf { it.versionCode > installedVersionCode }
    }

    /**
     * Streams the release into the cache and verifies it. Progress always has total = release.bytes
     * and ends with (total, total) just before verification.
     */
    fun download(
        release: TvUpdateRelease,
        scope: TvRequestScope,
        progress: (received: Long, total: Long) -> Unit,
    ): TvVerifiedUpdate {
        val total = release.bytes
        val temp = storage {
            // A missing cache directory is created, and any IOException while preparing the temp
            // file is reported as STORAGE.
            if (!cacheDir.isDirectory && !cacheDir.mkdirs()) throw IOException()
            File.createTempFile("tornelia-", ".part", cacheDir)
        }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val received = fetch(release.url, APK_ACCEPT, scope) { body ->
                if (body.contentLength() > total) fail(Reason.TOO_LARGE)
                var count = 0L
                val output = storage { FileOutputStream(temp) }
                try {
                    val input = body.byteStream()
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        scope.throwIfCancelled()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The written file never grows past release.bytes, even when the server
                        // sent no length.
                        if (count + read > total) fail(Reason.TOO_LARGE)
                        storage { output.write(buffer, 0, read) }
                        digest.update(buffer, 0, read)
                        // Progress is measured in permille. For total 2000000, a read taking count
                        // from 1999 to 67535 moves it from 0 to 33, so one report fires. Reaching
                        // total itself is never reported here, so (total, total) is sent only
                        // once, later.
                        val before = count * 1_000L / total
                        count += read
                        // One report per permille keeps the main thread from being flooded.
                        if (count < total && count * 1_000L / total != before) progress(count, total)
                    }
                } finally {
                    storage { output.close() }
                }
                count
            }
            // A short body and a wrong digest both fail as HASH_MISMATCH.
            if (received != total || hex(digest.digest()) != release.sha256) {
                fail(Reason.HASH_MISMATCH)
            }
            progress(total, total)
            val file = File(cacheDir, "tornelia-${release.versionCode}.apk")
            // Any existing file with the versioned name is deleted first. A failed delete or
            // rename counts as STORAGE.
            storage { if (file.exists() && !file.delete() || !temp.renameTo(file)) throw IOException() }
            return inspect(release, file, scope)
        } finally {
            // Removes the part file on every failure path; after a successful rename there is
            // nothing left to delete.
            temp.delete()
        }
    }

    /** Re-hashes and re-inspects a kept file right before it is installed. */
    fun revalidate(update: TvVerifiedUpdate, scope: TvRequestScope): TvVerifiedUpdate {
        scope.throwIfCancelled()
        val file = update.file
        val release = update.release
        val hash = try {
            // A length other than release.bytes skips hashing and counts as a mismatch, as does an
            // IOException while reading.
            if (file.length() != release.bytes) null else FileInputStream(file).use { hash(it, scope) }
        } catch (_: IOException) {
            null
        }
        if (hash != release.sha256) {
            file.delete()
            fail(Reason.HASH_MISMATCH)
        }
        return inspect(release, file, scope)
    }

    private fun inspect(release: TvUpdateRelease, file: File, scope: TvRequestScope): TvVerifiedUpdate {
        scope.throwIfCancelled()
        val archive = try {
            inspector.inspect(file)
        } catch (error: Exception) {
            file.delete()
            // An exception that is already a TvUpdateException passes through unchanged; any other
            // exception becomes ARCHIVE_MISMATCH. The file is deleted in both cases.
            throw error as? TvUpdateException ?: TvUpdateException(Reason.ARCHIVE_MISMATCH)
        }
        // The archive must carry this app's package and the release's version code and name, must
        // be neither debuggable nor test-only, must be standalone, and must list the published
        // signer among its signer digests.
        if (archive.packageName != BuildConfig.APPLICATION_ID ||
            archive.versionCode != release.versionCode || archive.versionName != release.versionName ||
            archive.debuggable || archive.testOnly || !archive.standalone ||
            release.signerSha256 !in archive.signerSha256
        ) {
            file.delete()
            fail(Reason.ARCHIVE_MISMATCH)
        }
        scope.throwIfCancelled()
        return TvVerifiedUpdate(release, file)
    }

    /**
     * Cancelling the scope aborts the call. Transport errors are NETWORK and non-2xx answers HTTP,
     * unless the scope was cancelled, which always wins.
     */
    private fun <T> fetch(url: String, accept: String, scope: TvRequestScope, read: (ResponseBody) -> T): T {
        scope.throwIfCancelled()
        val request = try {
            Request.Builder()
                .url(url)
                .header("Accept", accept)
                .header("User-Agent", "TorneLia-TV/${BuildConfig.VERSION_NAME}")
                .build()
        } catch (_: IllegalArgumentException) {
            fail(Reason.INVALID_RELEASE)
        }
        val call = http.newCall(request)
        // When the scope is cancelled, this cancels the call, which makes execute or the body read
        // throw. The registration is closed in finally, once this request is done.
        val registration = scope.register { call.cancel() }
        return try {
            call.execute().use { response ->
                scope.throwIfCancelled()
                // Redirects are not followed, so a 3xx answer is not successful and fails as HTTP.
                if (!response.isSuccessful) fail(Reason.HTTP)
                read(response.body ?: fail(Reason.HTTP))
            }.also { scope.throwIfCancelled() }
        } catch (error: TvUpdateException) {
            // Checking cancellation again lets a cancel during the call surface as the scope's own
            // exception rather than as HTTP or NETWORK.
            scope.throwIfCancelled()
            throw error
        } catch (_: IOException) {
            scope.throwIfCancelled()
            fail(Reason.NETWORK)
        } finally {
            registration.close()
        }
    }

    /**
     * Reads in 64 KiB chunks and checks for cancellation before each read.
     */
    private fun hash(input: InputStream, scope: TvRequestScope): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
            scope.throwIfCancelled()
            val read = input.read(buffer)
            if (read < 0) return hex(digest.digest())
            digest.update(buffer, 0, read)
        }
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Only JSON integers are accepted, as Int or Long. A double, a string or a missing key fails.
     */
    private fun JSONObject.whole(key: String): Long = when (val value = opt(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> fail(Reason.INVALID_RELEASE)
    }

    /**
     * Only a JSON string is accepted; a number is rejected, not converted.
     */
    private fun JSONObject.text(key: String): String = opt(key) as? String ?: fail(Reason.INVALID_RELEASE)

    /**
     * Only IOException is mapped to STORAGE; a TvUpdateException from fail inside the block
     * propagates unchanged.
     */
    private inline fun <T> storage(block: () -> T): T = try {
        block()
    } catch (_: IOException) {
        fail(Reason.STORAGE)
    }

    private fun fail(reason: Reason): Nothing = throw TvUpdateException(reason)

    companion object {
        // Upper bound for the release description body.
        private const val MAX_RELEASE_BYTES = 16_384L
        private const val MAX_ARCHIVE_BYTES = 200_000_000L
        private const val BUFFER_BYTES = 65_536
        private const val APK_ACCEPT = "application/vnd.android.package-archive"
        private val HEX = Regex("[0-9a-f]{64}")
    }
}
