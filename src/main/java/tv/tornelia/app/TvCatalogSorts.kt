/*
 * Keeps one sort choice per destination for Movies and TV Shows and writes it into request
 * parameters, along with paging helpers bounded to pages 1 through LAST_PAGE. select rejects other
 * destinations and unknown sorts, so selections only holds valid pairs.
 */
package tv.tornelia.app

class TvCatalogSorts {
    private val selections = mutableMapOf<String, String>()

    fun selected(destination: String): String = selections[destination] ?: DEFAULT

    fun select(destination: String, sort: String): Boolean {
        if (!supports(destination) || sort !in choices) return false
        selections[destination] = sort
        return true
    }

    /**
     * Any sort that isn't recognized is labelled Popular.
     */
    fun label(destination: String, sort: String = selected(destination)): String = when (sort) {
        "recent" -> if (destination == "TV Shows") "Series debut ↓" else "Release date ↓"
        "rating" -> "Top rated"
        "title" -> "Title A-Z"
        else -> "Popular"
    }

    fun applyTo(destination: String, params: MutableMap<String, String>) {
        if (!supports(destination)) return
        params["sort"] = selected(destination)
        // The collection is always popular, whatever sort is chosen.
        params["collection"] = "popular"
    }

    fun clear() = selections.clear()

    companion object {
        const val LAST_PAGE = 100
        private const val DEFAULT = "popular"
        val choices = listOf("popular", "recent", "rating", "title")
        fun supports(destination: String) = destination == "Movies" || destination == "TV Shows"
        // previous(1) and previous(101) are null; previous(5) is 4.
        fun previous(page: Int) = (page - 1).takeIf { page in 2..LAST_PAGE }
        // next(100, true) is null because until excludes LAST_PAGE.
        fun next(page: Int, hasMore: Boolean) = (page + 1).takeIf { hasMore && page in 1 until LAST_PAGE }
    }
}
