/*
 * Compares a source's bitrate with a bandwidth budget. fit scores a source 0 if it fits and 2 if
 * not, and shouldTrySmaller decides when buffering calls for a smaller source.
 */
package tv.tornelia.app

object TvBandwidthPolicy {
    const val INITIAL_BUDGET = 12_000_000L

    fun averageBitrate(sizeBytes: Long, runtimeMinutes: Int): Long? {
        if (sizeBytes <= 0 || runtimeMinutes !in 1..1440) return null
        // For example, 3 GB over 100 minutes is 24e9 bits / 6000 s = 4,000,000 bits per second.
        return (sizeBytes * 8.0 / (runtimeMinutes * 60L)).toLong().coerceAtLeast(1)
    }

    fun shouldTrySmaller(
        sizeBytes: Long,
        durationMs: Long,
        measuredBudget: Long?,
        bufferingMs: Long,
        shouldPlay: Boolean,
        automatic: Boolean,
    ): Boolean {
        return automatic &&
            shouldPlay &&
            bufferingMs >= 10_000 &&
            sizeBytes > 0 &&
            durationMs > 0 &&
            measuredBudget != null &&
            measuredBudget > 0 &&
            sizeBytes * 8_000.0 / durationMs > measuredBudget * 1.3
    }

    fun fit(
        sizeBytes: Long,
        runtimeMinutes: Int,
        profile: SourceVideoProfile,
        measuredBudget: Long?,
    ): Int {
        val effectiveBudget = measuredBudget?.takeIf { it > 0 } ?: INITIAL_BUDGET
        averageBitrate(sizeBytes, runtimeMinutes)?.let { sourceBitrate ->
            return if (sourceBitrate <= effectiveBudget) 0 else 2
        }
        // Without a usable size and runtime, the height gives the estimate. For example, 2160p
        // HEVC needs 24 Mbps × 0.7 = 16.8 Mbps, which exceeds the 12 Mbps default.
        val estimatedBitrate = when {
            profile.height >= 2160 -> 24_000_000L
            profile.height >= 1080 -> 8_000_000L
            profile.height >= 720 -> 4_000_000L
            profile.height > 0 -> 1_500_000L
            else -> 8_000_000L
        }
        val efficiency = if (profile.codec in setOf("hevc", "av1")) 0.7 else 1.0
        return if (estimatedBitrate * efficiency <= effectiveBudget) 0 else 2
    }
}
