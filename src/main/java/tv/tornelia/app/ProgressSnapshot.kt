/*
 * Records playback position against duration and produces nothing until playback has rendered with
 * a positive duration.
 */
package tv.tornelia.app

data class ProgressSnapshot(
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean
) {
    companion object {
        fun capture(
            positionMs: Long,
            durationMs: Long,
            rendered: Boolean,
            ended: Boolean,
            markComplete: Boolean = false
        ): ProgressSnapshot? {
            if (!rendered || durationMs <= 0L) return null
            val completed = ended || markComplete
            return ProgressSnapshot(
                positionMs = if (completed) durationMs else positionMs.coerceIn(0L, durationMs),
                durationMs = durationMs,
                completed = completed
            )
        }
    }
}
