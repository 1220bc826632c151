/*
 * Receives a loaded CatalogPage and hands it to CatalogUi.showDetailOnPage along with a seeded
 * title and the detail's layout and position context. All eight values are captured at
 * construction; the page, supplied at call time, is passed last.
 */
package tv.tornelia.app

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

class ShowDetailOnPageCallback : Function1<CatalogPage, Any?> {
    @JvmField val contents: LinearLayout
    /**
     * Copied at construction, so a page arriving after the caller has moved to another generation
     * still carries this older value.
     */
    @JvmField val generation: Int
    /**
     * position is a Long, stored apart from the detailPosition object and forwarded with it.
     */
    @JvmField val position: Long
    @JvmField val scroll: ScrollView
    @JvmField val seededTitle: CatalogTitle
    @JvmField val detailPosition: CatalogUi.DetailPosition
    @JvmField val container: ViewGroup
    @JvmField val ui: CatalogUi

    override fun invoke(catalogPage: CatalogPage): Any? {
        return CatalogUi.showDetailOnPage(this.ui, this.seededTitle, this.contents, this.generation, this.position, this.detailPosition, this.container, this.scroll, catalogPage)
    }

    constructor(ui: CatalogUi, seededTitle: CatalogTitle, contents: LinearLayout, generation: Int, position: Long, detailPosition: CatalogUi.DetailPosition, container: ViewGroup, scroll: ScrollView) {
        this.ui = ui
        this.seededTitle = seededTitle
        this.contents = contents
        this.generation = generation
        this.position = position
        this.detailPosition = detailPosition
        this.container = container
        this.scroll = scroll
    }
}
