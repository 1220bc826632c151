/*
 * Decides whether a source video profile fits this device's display height, HDR10 support and
 * per-codec decoder height limits.
 */
package tv.tornelia.app

data class PlaybackCapabilities(
  val decoders: Map<String, VideoDecoderSupport>,
  val displayHeight: Int = 1_080,
  val hdr10Display: Boolean = false,
) {
  fun supports(profile: SourceVideoProfile): Boolean {
    val height = profile.height?.takeIf { it > 0 } ?: 1_080
    if (height > displayHeight) return false
    if (profile.frameRate > 60 || profile.hdr == "dolby-vision") return false
    val decoder = decoders[profile.codec]
    // An "unknown" codec skips the decoder lookup and is capped only by display height, though
    // HDR10 then fails.
    if (profile.codec != "unknown" && decoder == null) return false
    val limit =
      if (decoder == null) displayHeight else if (profile.frameRate > 30) decoder.max60FpsHeight else decoder.maxHeight
    if (height > limit) return false
    return profile.hdr != "hdr10" || hdr10Display && decoder != null && height <= decoder.hdr10Height
  }
  companion object {
    val CONSERVATIVE = PlaybackCapabilities(mapOf("h264" to VideoDecoderSupport(1_080, 1_080)))
  }
}
