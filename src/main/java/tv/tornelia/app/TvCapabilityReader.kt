/*
 * Probes the device's regular decoders to find, for HEVC, AV1 and H.264, the tallest 16:9 height
 * each can play at 30 and 60 fps and with HDR10. snapshot then pairs that map with the display's
 * short-side height and HDR10 support. readDecoders runs first, and its map is passed into
 * snapshot. Both catch exceptions and return fallback values instead.
 */
package tv.tornelia.app

import android.app.Activity
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.view.Display
import java.util.Locale

object TvCapabilityReader {
    fun readDecoders(): Map<String, VideoDecoderSupport> = try {
        // Encoders are dropped because only decoding matters here.
        val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot(MediaCodecInfo::isEncoder)
        // An insertion-ordered map keyed by the short format name; several codecs can land on the
        // same key and are merged below.
        val result = linkedMapOf<String, VideoDecoderSupport>()

        codecs.forEach { codec ->
            val usableForPlayback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                codec.isHardwareAccelerated && !codec.isSoftwareOnly
            } else {
                // Before API 29 there are no hardware flags, so names with the platform software
                // prefixes or a .sw. segment are treated as software.
                codec.name.lowercase(Locale.ROOT).let { name ->
                    !name.startsWith("omx.google.") &&
                        !name.startsWith("c2.android.") &&
                        !name.contains(".sw.")
                }
            }

            codec.supportedTypes.forEach { mime ->
                val normalizedMime = mime.lowercase(Locale.ROOT)
                // Only three MIME types are mapped; every other type a codec lists is skipped.
                val profile = when (normalizedMime) {
                    "video/hevc" -> "hevc"
                    "video/av01" -> "av1"
                    "video/avc" -> "h264"
                    else -> return@forEach
                }
                // Software decoders are only trusted for H.264.
                if (!usableForPlayback && profile != "h264") return@forEach

                // A failure on one type skips just that type, leaving the rest of the codec's
                // entries intact.
                try {
                    val capabilities = codec.getCapabilitiesForType(mime)
                    val video = capabilities.videoCapabilities ?: return@forEach
                    // Heights are tried from tallest down, with width rounded to 16:9. For
                    // example, 2160 gives (34560+8)/9 = 3840 and 480 gives 854. If no height fits,
                    // the result is 0.
                    fun maxHeight(fps: Double): Int = listOf(2160, 1080, 720, 480).firstOrNull { height ->
                        // Software decoders are capped at 1080p.
                        (usableForPlayback || height <= 1080) &&
                            video.areSizeAndRateSupported((height * 16 + 8) / 9, height, fps)
                    } ?: 0
                    val maxHeight = maxHeight(30.0)
                    val hdr10Profiles = when (profile) {
                        "hevc" -> setOf(
                            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus,
                        )
                        "av1" -> setOf(
                            MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10,
                            MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10,
                            MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus,
                        )
                        else -> emptySet()
                    }
                    // HDR10 reuses the 30 fps height, but only for hardware decoders that list a
                    // 10-bit or HDR profile; H.264 has an empty profile set, so it always gets 0.
                    val hdr10Height = if (
                        usableForPlayback && capabilities.profileLevels.any { it.profile in hdr10Profiles }
                    ) maxHeight else 0
                    // Each field keeps the maximum across codecs, so a format reports the best any
                    // one decoder offers.
                    val previous = result[profile] ?: VideoDecoderSupport(maxHeight = 0)
                    result[profile] = VideoDecoderSupport(
                        maxHeight = maxOf(previous.maxHeight, maxHeight),
                        max60FpsHeight = maxOf(previous.max60FpsHeight, maxHeight(60.0)),
                        hdr10Height = maxOf(previous.hdr10Height, hdr10Height),
                    )
                } catch (e: Exception) {
                    return@forEach
                }
            }
        }
        // If nothing usable was found, the conservative decoder map is returned instead of an
        // empty one.
        result.ifEmpty { PlaybackCapabilities.CONSERVATIVE.decoders }
    } catch (e: Exception) {
        PlaybackCapabilities.CONSERVATIVE.decoders
    }

    fun snapshot(activity: Activity, decoders: Map<String, VideoDecoderSupport>): PlaybackCapabilities = try {
        val display = activity.windowManager.defaultDisplay
        val modeInfo = display.mode
        // The shorter side is used so orientation doesn't matter: a 3840x2160 mode gives 2160.
        // Values below 480 are raised to 480.
        val displayHeight = minOf(modeInfo.physicalHeight, modeInfo.physicalWidth).coerceAtLeast(480)
        // API 34 and later read HDR types from the active mode, API 24 to 33 use the deprecated
        // display capabilities, and older versions report none.
        val hdrTypes = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> modeInfo.supportedHdrTypes
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                @Suppress("DEPRECATION") display.hdrCapabilities.supportedHdrTypes
            else -> IntArray(0)
        }
        PlaybackCapabilities(
            decoders,
            displayHeight,
            Display.HdrCapabilities.HDR_TYPE_HDR10 in hdrTypes,
        )
    } catch (e: Exception) {
        // On failure only the decoders are kept; the other fields take the constructor defaults.
        PlaybackCapabilities(decoders = decoders)
    }
}
