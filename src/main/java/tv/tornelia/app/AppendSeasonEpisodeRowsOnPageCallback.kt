/*
 * Adapts CatalogUi.appendSeasonEpisodeRowsOnPage to a one-argument function over a CatalogPage, so
 * a page loader can hand over its result without knowing the season context. All nine context
 * values are fixed at construction and passed with the page, which always goes last.
 */
package tv.tornelia.app

import android.widget.LinearLayout

class AppendSeasonEpisodeRowsOnPageCallback : Function1<CatalogPage, Any?> {
    @JvmField val activeLanguage: String
    @JvmField val isMoviePanel: Boolean
    @JvmField val limit: Int
    @JvmField val offset: Int
    @JvmField val seasonNumber: Int
    @JvmField val ui: CatalogUi
    @JvmField val tmdbId: Long?
    @JvmField val view: LinearLayout
    @JvmField val requestScope: TvRequestScope

    override fun invoke(catalogPage: CatalogPage): Any? {
        return CatalogUi.appendSeasonEpisodeRowsOnPage(this.seasonNumber, this.ui, this.view, this.isMoviePanel, this.tmdbId, this.offset, this.limit, this.activeLanguage, this.requestScope, catalogPage)
    }

    /**
     * Parameters come in the same order that invoke passes them on, not the order the fields are
     * declared in.
     */
    constructor(seasonNumber: Int, ui: CatalogUi, view: LinearLayout, isMoviePanel: Boolean, tmdbId: Long?, offset: Int, limit: Int, activeLanguage: String, requestScope: TvRequestScope) {
        this.seasonNumber = seasonNumber
        this.ui = ui
        this.view = view
        this.isMoviePanel = isMoviePanel
        this.tmdbId = tmdbId
        this.offset = offset
        this.limit = limit
        this.activeLanguage = activeLanguage
        this.requestScope = requestScope
    }
}
