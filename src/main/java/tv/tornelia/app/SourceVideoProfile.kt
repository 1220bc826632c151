package tv.tornelia.app

import java.util.Locale

/**
 * codec is "h264", "hevc", "av1" or "unknown"; a height or frame rate of 0 is unknown; hdr is
 * "hdr10", "dolby-vision" or null.
 */
data class SourceVideoProfile(
    val codec: String,
    val height: Int,
    val hdr: String?,
    val frameRate: Int,
) {
    companion object {
        /**
         * Reads resolution, codec, HDR and frame-rate tokens from a release label or file name; an
         * explicit quality above 0, codec or hdr wins over the label.
         */
        fun from(label: String, quality: Int = 0, codec: String? = null, hdr: String? = null): SourceVideoProfile {
            val text = label.lowercase(Locale.ROOT)
            // A quality of 0 or below falls back to the label. Example:
            // "Show.S01E02.1080p.x265.HDR10" gives height 1080, codec hevc, hdr hdr10 and
            // frameRate 0.
            val height = quality.takeIf { it > 0 }
                ?: token(text, "(\\d{3,4})[pi]")?.groupValues?.get(1)?.toInt()
                ?: when {
                    // Only consulted when no "<digits>p" or "<digits>i" token exists. 8k is tested
                    // before 4k.
                    token(text, "8k") != null -> 4_320
                    token(text, "4k|uhd") != null -> 2_160
                    else -> 0
                }
            // The fraction is dropped, so "23.976fps" gives 23 and "60 fps" gives 60.
            val frameRate = token(text, "(\\d{2,3})(?:\\.\\d+)? ?fps")?.groupValues?.get(1)?.toInt() ?: 0
            return SourceVideoProfile(
                codec = codec?.let { codecOf(it.lowercase(Locale.ROOT)) } ?: codecOf(text) ?: "unknown",
                height = height,
                hdr = hdr?.let { hdrOf(it.lowercase(Locale.ROOT)) } ?: hdrOf(text),
                frameRate = frameRate,
            )
        }

        /**
         * Order matters: a label naming both x264 and x265 reports h264.
         */
        private fun codecOf(text: String): String? = when {
            token(text, "x264|h[ .]?264|avc") != null -> "h264"
            token(text, "x265|h[ .]?265|hevc") != null -> "hevc"
            token(text, "av1") != null -> "av1"
            else -> null
        }

        // Dolby Vision is checked first, so a "DV HDR10" release counts as Dolby Vision.
        private fun hdrOf(text: String): String? = when {
            token(text, "dv|dovi|dolby[ ._-]?vision") != null -> "dolby-vision"
            token(text, "hdr(?:10)?\\+?") != null -> "hdr10"
            else -> null
        }

        // Letters and digits on either side break a token, so "dvdrip" never reads as "dv".
        private fun token(text: String, pattern: String): MatchResult? =
            Regex("(?<![a-z0-9])(?:$pattern)(?![a-z0-9])").find(text)
    }
}
