/*
 * Orders catalog episodes by their number field, using compareValues.
 */
package tv.tornelia.app

internal class TvEpisodeNumberComparator : Comparator<CatalogEpisode> {
    override fun compare(first: CatalogEpisode, second: CatalogEpisode) = compareValues(first.number, second.number)
}
