/*
 * Requests the next page of series episodes through CatalogUi.requestSeriesEpisodesNextPage as a
 * no-argument callback. page, offset, pageSize and count are fixed per instance, while isLoading
 * is a shared cell visible to every holder.
 */
package tv.tornelia.app

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class RequestSeriesEpisodesNextPageCallback : Function0<Any?> {
    @JvmField val activeLanguage: String
    @JvmField val count: Int
    @JvmField val container: LinearLayout
    @JvmField val episodes: LinearLayout
    /**
     * A Ref.ObjectRef<Boolean> shared with the code that built this callback, so a loading state
     * set by the target is seen there.
     */
    @JvmField val isLoading: Ref.ObjectRef<Boolean>
    @JvmField val offset: Int
    @JvmField val page: Int
    @JvmField val pageSize: Int
    @JvmField val ui: CatalogUi
    @JvmField val requestScope: TvRequestScope

    override fun invoke(): Any? {
        return CatalogUi.requestSeriesEpisodesNextPage(this.isLoading, this.ui, this.page, this.episodes, this.container, this.offset, this.activeLanguage, this.requestScope, this.pageSize, this.count)
    }

    constructor(isLoading: Ref.ObjectRef<Boolean>, ui: CatalogUi, page: Int, episodes: LinearLayout, container: LinearLayout, offset: Int, activeLanguage: String, requestScope: TvRequestScope, pageSize: Int, count: Int) {
        this.isLoading = isLoading
        this.ui = ui
        this.page = page
        this.episodes = episodes
        this.container = container
        this.offset = offset
        this.activeLanguage = activeLanguage
        this.requestScope = requestScope
        this.pageSize = pageSize
        this.count = count
    }
}
