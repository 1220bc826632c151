/*
 * Snapshot of the journal at one revision: pending entries plus confirmed ones.
 */
package tv.tornelia.app

data class TvProgressJournalView(
    val revision: Long,
    val entries: List<PendingTvProgress>,
    val confirmed: List<PendingTvProgress> = emptyList(),
)
