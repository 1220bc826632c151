/*
 * Builds the two personal discovery rows for the home screen, the watchlist slot first and the
 * recommendations slot second. For each slot the Trakt row is used when it is present and
 * TvDiscoveryPolicy.items returns at least one title for it. Otherwise a row is built from that
 * slot's fallback titles and seed. A shared set of used ids starts from excluded and grows after
 * each row, so the second slot is built knowing what the first one took.
 */
package tv.tornelia.app

object TvPersonalDiscoveryPolicy {
    fun choose(
        fallback: List<List<CatalogTitle>?>,
        seeds: List<TvDiscoveryPolicy.Seed?>,
        trakt: Map<String, TvTraktDiscoveryRow>,
        excluded: Set<String>,
    ): List<TvPersonalDiscoveryRow>? {
        // Both lists must have exactly two entries, one per slot, or this throws
        // IllegalArgumentException.
        require(fallback.size == 2 && seeds.size == 2)
        val used = excluded.toMutableSet()
        val seedIds = seeds.mapNotNull { it?.id }.toSet()
        return listOf("trakt:watchlist", "trakt:recommendations").mapIndexed { index, key ->
            val rowData = trakt[key]
            val traktItems = TvDiscoveryPolicy.items(rowData?.items.orEmpty(), used)
            val row = if (rowData != null && traktItems.isNotEmpty()) {
                TvPersonalDiscoveryRow(rowData.label, "home:$key", traktItems, true)
            } else {
                // mapIndexed is inline, so this returns null from choose itself; a null fallback
                // only matters when the Trakt row is missing or empty.
                val source = fallback[index] ?: return null
                val seed = seeds[index]
                TvPersonalDiscoveryRow(
                    heading = seed?.let { (if (index == 0) "Inspired by My List: " else "More like ") + it.title }.orEmpty(),
                    key = "home:${if (index == 0) "saved" else "recent"}:${seed?.id.orEmpty()}",
                    items = seed?.let { TvDiscoveryPolicy.items(source, used + seedIds) }.orEmpty(),
                    fromTrakt = false,
                )
            }
            used += row.items.map(CatalogTitle::id)
            row
        }
    }
}
