/*
 * Pairs one catalog title with one of its episodes as a single value.
 */
package tv.tornelia.app

internal data class TvEpisodeTarget(
    val title: CatalogTitle,
    val episode: CatalogEpisode,
)
