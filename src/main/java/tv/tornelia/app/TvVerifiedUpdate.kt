package tv.tornelia.app

import java.io.File

/** An installer file whose hash and archive facts matched [release]. */
data class TvVerifiedUpdate(
    val release: TvUpdateRelease,
    val file: File,
)
