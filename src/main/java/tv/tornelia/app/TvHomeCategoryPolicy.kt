/*
 * Lists the fixed home category shortcuts, each pointing to a destination and genre filter. Lookup
 * is by id.
 */
package tv.tornelia.app

internal object TvHomeCategoryPolicy {
    data class Selection(
        val id: String,
        val label: String,
        val destination: String,
        val genre: String,
        val animeType: String? = null,
        val animeCollection: String? = null,
    ) {
        /**
         * For example, id "comedy" gives "home:category:comedy".
         */
        val focusKey: String get() = "home:category:$id"
    }

    val choices = listOf(
        Selection("comedy", "Comedy movies", "Movies", "Comedy"),
        Selection("thriller", "Thrillers", "Movies", "Thriller"),
        Selection("crime", "Crime series", "TV Shows", "Crime"),
        Selection("sci-fi", "Sci-fi movies", "Movies", "Sci-Fi"),
        Selection("family", "Family movies", "Movies", "Family"),
        Selection("anime", "Anime", "Anime", "all", "all", "popular"),
    )

    /**
     * Returns the first match, or null when no entry has the id.
     */
    fun find(id: String): Selection? = choices.find { it.id == id }
}
