/*
 * Picks a power-of-two downsampling factor and a decoded-byte cap for artwork; null rejects
 * unusable dimensions.
 */
package tv.tornelia.app

internal object ArtworkDecodePolicy {
    fun sampleSize(width: Int, height: Int, wide: Boolean): Int? {
        if (width !in 1..32_768 || height !in 1..32_768) return null
        if (width.toLong() * height > 64_000_000L) return null
        val maximumWidth = if (wide) 1280 else 360
        val maximumHeight = if (wide) 720 else 540
        var factor = 1
        // Doubles until the rounded-up size fits; for example, a wide 1920×1080 image becomes
        // 960×540 with factor 2.
        while (((width + factor - 1) / factor) > maximumWidth || ((height + factor - 1) / factor) > maximumHeight) factor *= 2
        return factor
    }

    fun maxDecodedBytes(wide: Boolean): Int = if (wide) 3_686_400 else 777_600
}
