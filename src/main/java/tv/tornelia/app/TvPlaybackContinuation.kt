/*
 * Records where to resume a title after recovery and whether it should keep playing. The init
 * block throws IllegalArgumentException for an invalid media key, a negative position or a
 * negative epoch.
 */
package tv.tornelia.app

data class TvPlaybackContinuation(
    val mediaKey: String,
    val positionMs: Long,
    val shouldPlay: Boolean,
    val positionChoiceEpoch: Long = 0L,
    val recoverySession: TvPlaybackRecoverySession? = null,
) {
    init {
        require(TvProgressMediaKey.valid(mediaKey)) { "An exact catalog identity is required." }
        require(positionMs >= 0) { "A playback position cannot be negative." }
        require(positionChoiceEpoch >= 0) { "A position choice epoch cannot be negative." }
    }
}
