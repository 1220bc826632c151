/*
 * One artwork request whose bytes come from read, which may throw IOException.
 */
package tv.tornelia.app

import java.io.IOException

internal interface ArtworkFetch {
    @Throws(IOException::class)
    fun read(): ByteArray
    fun cancel()
}
