/*
 * Builds the string key for a movie or a single TV episode from a catalog title id, and checks
 * existing keys. `of` accepts an id only when its kind part matches the requested type, `from`
 * feeds it a catalog entry, and `valid` splits a key and rebuilds it through `of`, accepting it
 * only on an exact match.
 */
package tv.tornelia.app

object TvProgressMediaKey {
    /**
     * The number part has no leading zero and at most twelve digits.
     */
    private val mediaReference =
        Regex("""^(?:tmdb|trakt)-(movie|tv)-[1-9][0-9]{0,11}$""")

    fun of(
        titleId: String,
        type: String,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null,
    ): String? {
        if (!mediaReference.matches(titleId)) {
            return null
        }
        return when (type) {
            "movie" -> {
                if (!titleId.contains("-movie-")) {
                    null
                } else {
                    "$titleId:movie"
                }
            }

            "tv" -> {
                if (!titleId.contains("-tv-")) {
                    null
                } else {
                    // Season 0 is allowed but episode 0 is not; tmdb-tv-42 with season 2 and
                    // episode 5 gives tmdb-tv-42:2:5.
                    val season = seasonNumber?.takeIf { it in 0..1000 } ?: return null
                    val episode = episodeNumber?.takeIf { it in 1..10000 } ?: return null
                    "$titleId:$season:$episode"
                }
            }

            else -> null
        }
    }

    fun from(catalog: LibraryCatalog?): String? {
        return catalog?.let {
            of(
                titleId = it.titleId,
                type = it.type,
                seasonNumber = it.seasonNumber,
                episodeNumber = it.episodeNumber,
            )
        }
    }

    internal fun valid(value: String): Boolean {
        val parts = value.split(':')
        return when (parts.size) {
            2 -> {
                parts[1] == "movie" && of(parts[0], "movie") == value
            }

            3 -> {
                // Rebuilding rejects non-canonical numbers: tmdb-tv-42:02:5 parses to season 2 but
                // rebuilds as tmdb-tv-42:2:5, so the strings differ.
                of(parts[0], "tv", parts[1].toIntOrNull(), parts[2].toIntOrNull()) == value
            }

            else -> {
                false
            }
        }
    }
}
