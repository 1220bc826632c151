package tv.tornelia.app

object TvDiscoveryPolicy {
    /**
     * Blank and excluded ids are dropped before the cap, so up to 12 usable titles survive even
     * when earlier entries were removed.
     */
    const val MAX_ITEMS = 12

    /**
     * A title a discovery row is built from, such as a My List or recently watched title.
     */
    data class Seed(val id: String, val title: String)

    /**
     * Keeps titles with an id that is not excluded, first occurrence of each id only, at most
     * MAX_ITEMS.
     */
    fun items(titles: List<CatalogTitle>, excluded: Set<String> = emptySet()): List<CatalogTitle> =
        titles.filter { it.id.isNotBlank() && it.id !in excluded }.distinctBy { it.id }.take(MAX_ITEMS)
}
