/*
 * Holds one imported series watch position and checks it against a catalog title. validFor gates
 * completedCatalog, which returns a library entry only for a valid, non-special season. mediaKey
 * builds a key from the same title and episode fields.
 */
package tv.tornelia.app

data class TvExternalSeriesProgress(
    val titleId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val watchedAt: String,
    val importedAt: String,
) {
    /**
     * A constant, since no constructor field sets it.
     */
    val origin: String get() = "trakt"

    internal fun validFor(title: CatalogTitle): Boolean =
        title.type == "tv" && title.id == titleId &&
            titleId.matches(Regex("tmdb-tv-[1-9][0-9]{0,11}")) &&
            seasonNumber in 0..999 && episodeNumber in 1..9_999 &&
            TvProgressOrder.validTimestamp(watchedAt) && TvProgressOrder.validTimestamp(importedAt) &&
            TvProgressOrder.compare(watchedAt, watchedAt, importedAt, importedAt) <= 0

    internal fun mediaKey(): String? = TvProgressMediaKey.of(titleId, "tv", seasonNumber, episodeNumber)

    fun completedCatalog(title: CatalogTitle): LibraryCatalog? =
        if (!validFor(title)) {
            null
        } else if (seasonNumber == 0) {
            null
        } else {
            LibraryCatalog(
                title.id,
                title.title,
                "tv",
                title.poster,
                title.backdrop,
                seasonNumber,
                episodeNumber,
            )
        }
}
