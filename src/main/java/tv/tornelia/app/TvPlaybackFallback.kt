/*
 * Holds the state for one recovery attempt: the continuation to resume, the session it started
 * from, playback options and the recover callback.
 */
package tv.tornelia.app

class TvPlaybackFallback(
    val continuation: TvPlaybackContinuation? = null,
    val initialSession: TvPlaybackRecoverySession? = null,
    val enforceAudioPreference: Boolean = true,
    val allowBandwidthFallback: Boolean = true,
    val recover: (TvPlaybackContinuation) -> Unit,
) {
    /**
     * The continuation's session takes precedence over initialSession.
     */
    val recoverySession: TvPlaybackRecoverySession? get() = continuation?.recoverySession ?: initialSession

    /**
     * A null constraint passes, so with both null any key is accepted, including null. Any
     * constraint that is set must equal the resolved key.
     */
    fun acceptsResolvedMedia(mediaKey: String?): Boolean =
        (continuation == null || continuation.mediaKey == mediaKey) &&
            (initialSession == null || initialSession.mediaKey == mediaKey)

    // The continuation's position is used only when its choice epoch matches.
    fun positionFor(readyPositionMs: Long, positionChoiceEpoch: Long): Long =
        continuation?.takeIf { it.positionChoiceEpoch == positionChoiceEpoch }?.positionMs
            ?: readyPositionMs
}
