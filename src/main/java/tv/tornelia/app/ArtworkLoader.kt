/*
 * Downloads artwork bytes over HTTP for URLs that ArtworkUrlPolicy approves, and decodes them into
 * bitmaps within the limits of ArtworkDecodePolicy. open checks the URL first and returns a handle
 * whose read runs the call on the caller's thread, while cancel aborts that same call. decode
 * reads the image bounds without allocating pixels, then picks a sample size, decodes, and drops
 * any result whose pixel bytes exceed the cap.
 */
package tv.tornelia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The program's artwork fetcher and decoder: OkHttp reads only URLs that ArtworkUrlPolicy
 * approves, and BitmapFactory decodes them within ArtworkDecodePolicy's bounds.
 */
internal object ArtworkLoader : ArtworkFetcher {
    private const val MAX_BYTES = 8 * 1024 * 1024
    /**
     * Redirects are not followed, so only the approved URL itself is fetched. A redirect reply is
     * not in the 2xx range, so read treats it as unavailable.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    override fun open(key: ArtworkKey): ArtworkFetch {
        if (!ArtworkUrlPolicy.approved(key.url)) throw IOException("Artwork location not permitted")
        val call = client.newCall(Request.Builder().url(key.url).build())
        return object : ArtworkFetch {
            override fun read(): ByteArray = call.execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IOException("Artwork unavailable")
                // The declared length is checked before any bytes are read. An unknown length (-1)
                // passes this check, and the size test after bytes() still bounds the result.
                if (body.contentLength() > MAX_BYTES) throw IOException("Artwork too large")
                body.bytes().also { if (it.size > MAX_BYTES) throw IOException("Artwork too large") }
            }

            override fun cancel() = call.cancel()
        }
    }

    fun decode(bytes: ByteArray, wide: Boolean): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A null sample size from the policy means the image is not decoded at all. The bounds
        // pass fills only outWidth and outHeight; it allocates no bitmap.
        val sample = ArtworkDecodePolicy.sampleSize(bounds.outWidth, bounds.outHeight, wide) ?: return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        // A bitmap decoded with the sample size but still larger than the byte cap for its kind is
        // discarded, and null is returned.
        return bitmap.takeIf { it.byteCount <= ArtworkDecodePolicy.maxDecodedBytes(wide) }
    }
}
