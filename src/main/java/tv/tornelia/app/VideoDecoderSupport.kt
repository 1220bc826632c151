package tv.tornelia.app

/**
 * Largest decodable heights for one codec; 0 means unsupported.
 */
data class VideoDecoderSupport(
    val maxHeight: Int,
    val max60FpsHeight: Int = 0,
    val hdr10Height: Int = 0,
)
