/*
 * Holds one parsed Trakt discovery row: its id, label and titles.
 */
package tv.tornelia.app

data class TvTraktDiscoveryRow(
    val id: String,
    val label: String,
    val items: List<CatalogTitle>,
)
