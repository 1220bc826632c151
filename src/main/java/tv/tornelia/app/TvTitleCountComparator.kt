/*
 * Orders catalog titles by their count in the given map, treating a missing id as zero.
 */
package tv.tornelia.app

internal class TvTitleCountComparator(private val counts: Map<String, Int>) : Comparator<CatalogTitle> {
    override fun compare(first: CatalogTitle, second: CatalogTitle) = compareValues(counts[first.id] ?: 0, counts[second.id] ?: 0)
}
