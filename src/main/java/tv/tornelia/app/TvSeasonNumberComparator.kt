/*
 * Orders catalog seasons by their number field, using compareValues.
 */
package tv.tornelia.app

internal class TvSeasonNumberComparator : Comparator<CatalogSeason> {
    override fun compare(first: CatalogSeason, second: CatalogSeason) = compareValues(first.number, second.number)
}
