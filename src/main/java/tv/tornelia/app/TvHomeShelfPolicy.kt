/*
 * Declares a fixed catalogue of home-screen shelves, each naming the screen it opens and the media
 * type, collection and optional category or region that select its items. Callers look a shelf up
 * by id with find, use rowKey and seeAllKey as string keys derived from that id, and call query to
 * build the parameter map for one page of results.
 */
package tv.tornelia.app

internal object TvHomeShelfPolicy {
    data class Shelf(
        val id: String,
        val label: String,
        val destination: String,
        val type: String,
        val collection: String,
        val category: String? = null,
        val region: String? = null,
        val note: String? = null,
    ) {
        val rowKey: String get() = "home:shelf:$id"
        val seeAllKey: String get() = "home:see-all:$id"

        fun query(limit: Int, page: Int = 1): Map<String, String> {
            // Both limit and page must lie in 1..100, otherwise require throws
            // IllegalArgumentException before any map is built.
            require(limit in 1..100 && page in 1..100)
            // linkedMapOf keeps insertion order, so parameters come out as collection, type,
            // limit, page, then category and region only when set; the anime shelf with limit 20
            // gives collection=season, type=tv, limit=20, page=1, category=anime.
            return linkedMapOf(
                "collection" to collection,
                "type" to type,
                "limit" to limit.toString(),
                "page" to page.toString(),
            ).also { parts ->
                category?.let { parts["category"] = it }
                region?.let { parts["region"] = it }
            }
        }
    }

    val shelves: List<Shelf> = listOf(
        Shelf("trending-movies", "Trending movies", "Movies", "movie", "trending"),
        Shelf("trending-shows", "Trending shows", "TV Shows", "tv", "trending"),
        Shelf(
            "new-movies",
            "New movies",
            "Movies",
            "movie",
            "new",
            note = "First released in the past 90 days",
        ),
        Shelf(
            "new-shows",
            "New shows",
            "TV Shows",
            "tv",
            "new",
            note = "New series premieres in the past 90 days",
        ),
        Shelf(
            "theaters",
            "In theaters (US)",
            "Movies",
            "movie",
            "theaters",
            region = "US",
            note = "US cinema listings · Your connected provider determines playback",
        ),
        Shelf(
            "anime",
            "Anime this season",
            "Anime",
            "tv",
            "season",
            category = "anime",
        ),
    )

    /**
     * Returns null for an unknown id; the six ids in the list are distinct, so the first match is
     * the only one.
     */
    fun find(id: String): Shelf? = shelves.firstOrNull { it.id == id }
}
