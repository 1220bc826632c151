/*
 * Wraps CatalogUi.showDetailFromSeed as a no-argument callback, fixing the seed title, contents,
 * container, scroll view and id at construction so that later invocations always show this title's
 * detail.
 */
package tv.tornelia.app

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

class ShowDetailFromSeedCallback : Function0<Any?> {
    @JvmField val contents: LinearLayout
    @JvmField val id: Int
    @JvmField val scroll: ScrollView
    @JvmField val seedTitle: CatalogTitle
    @JvmField val container: ViewGroup
    @JvmField val ui: CatalogUi

    override fun invoke(): Any? {
        return CatalogUi.showDetailFromSeed(this.ui, this.seedTitle, this.contents, this.container, this.scroll, this.id)
    }

    constructor(ui: CatalogUi, seedTitle: CatalogTitle, contents: LinearLayout, container: ViewGroup, scroll: ScrollView, id: Int) {
        this.ui = ui
        this.seedTitle = seedTitle
        this.contents = contents
        this.container = container
        this.scroll = scroll
        this.id = id
    }
}
