/*
 * One discovery row on the home screen; fromTrakt tells whether its items came from a Trakt row.
 */
package tv.tornelia.app

data class TvPersonalDiscoveryRow(
    val heading: String,
    val key: String,
    val items: List<CatalogTitle>,
    val fromTrakt: Boolean,
)
