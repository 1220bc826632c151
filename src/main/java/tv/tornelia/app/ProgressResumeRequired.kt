/*
 * Exception that carries a pending checkpoint so a saved position can be chosen.
 */
package tv.tornelia.app

class ProgressResumeRequired(
    val checkpoint: PendingTvProgress
) : Exception("Choose a saved position")
