/*
 * Decides when playback is close enough to the end to offer the next episode. The window is the
 * last tenth of the duration: at 1 800 000 ms the window is 180 000, so position 1 650 000 leaves
 * 150 000 and counts.
 */
package tv.tornelia.app

internal object TvNextEpisodePolicy {
    fun windowMs(durationMs: Long): Long =
        if (durationMs <= 0L) 0L else (durationMs / 10L)

    fun nearEnd(
        positionMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        isBuffering: Boolean = false,
        isScrubbing: Boolean = false,
        isLive: Boolean = false
    ): Boolean {
        if (!isPlaying || isBuffering || isScrubbing || isLive) return false
        if (positionMs < 0L || positionMs >= durationMs) return false
        val window = windowMs(durationMs)
        // Any duration under 10 ms gives a zero window and never counts.
        if (window == 0L) return false
        val remaining = durationMs - positionMs
        return remaining in 1L..window
    }
}
