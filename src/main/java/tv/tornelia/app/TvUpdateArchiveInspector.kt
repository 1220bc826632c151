/*
 * Reads an archive file into its metadata, throwing TvUpdateException on failure.
 */
package tv.tornelia.app

import java.io.File

internal fun interface TvUpdateArchiveInspector {
    @Throws(TvUpdateException::class)
    fun inspect(file: File): TvUpdateArchive
}
