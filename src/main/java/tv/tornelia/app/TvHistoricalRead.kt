/*
 * Bundles a read value with pending TV progress and a Boolean callback.
 */
package tv.tornelia.app

internal data class TvHistoricalRead<T>(
    val value: T,
    val pending: List<PendingTvProgress>,
    val isCurrent: () -> Boolean,
)
