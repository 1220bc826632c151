/*
 * Immutable episode record. Only releaseDate is optional, and it defaults to null.
 */
package tv.tornelia.app

data class CatalogEpisode(
    val id: String,
    val number: Int,
    val season: Int,
    val title: String,
    val overview: String,
    val still: String,
    val runtime: Int,
    val releaseDate: String? = null
)
