/*
 * Declares the journal of pending progress checkpoints that TvProgressSync lists, looks up by item
 * and media key, and settles after each send attempt.
 */
package tv.tornelia.app

interface TvProgressRepository {
    fun snapshot(includeLocal: Boolean = false): List<PendingTvProgress>

    fun matching(
        itemId: String,
        mediaKey: String,
    ): PendingTvProgress?

    fun put(
        checkpoint: PendingTvProgress,
        adoptRelated: Boolean = false,
    ): Boolean

    fun ackExact(
        sent: PendingTvProgress,
        confirmed: Boolean = false,
    ): Boolean

    fun markUnavailable(sent: PendingTvProgress): Boolean

    fun chooseLocal(sent: PendingTvProgress): Boolean

    fun discardRelated(
        itemId: String,
        mediaKey: String,
    ): Boolean
}
