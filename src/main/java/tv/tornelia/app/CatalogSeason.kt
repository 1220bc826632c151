/*
 * Holds one season's number, title, stated episode count and episodes.
 */
package tv.tornelia.app

data class CatalogSeason(
    val number: Int,
    val title: String,
    val count: Int,
    val episodes: List<CatalogEpisode>,
)
