/*
 * Failure handler for one discovered source, forwarding the exception to
 * CatalogUi.openPlayerOnSourceFailed with eleven values captured at construction. None of them is
 * a Ref cell, so it shares no writable flags; index and count are plain Ints copied per instance.
 */
package tv.tornelia.app

import android.widget.LinearLayout
import android.widget.TextView

class OpenPlayerOnSourceFailedCallback : Function1<Exception, Any?> {
    @JvmField val count: Int
    @JvmField val tvSession: TvPlaybackRecoverySession
    @JvmField val variants: LinearLayout
    @JvmField val video: CatalogEpisode
    @JvmField val view: TextView
    @JvmField val index: Int
    @JvmField val source: DiscoveredSource
    @JvmField val stages: LinearLayout
    @JvmField val tvScope: TvRequestScope
    @JvmField val title: CatalogTitle
    @JvmField val ui: CatalogUi

    constructor(ui: CatalogUi, view: TextView, tvScope: TvRequestScope, index: Int, count: Int, tvSession: TvPlaybackRecoverySession, variants: LinearLayout, source: DiscoveredSource, stages: LinearLayout, title: CatalogTitle, video: CatalogEpisode) {
        this.ui = ui
        this.view = view
        this.tvScope = tvScope
        this.index = index
        this.count = count
        this.tvSession = tvSession
        this.variants = variants
        this.source = source
        this.stages = stages
        this.title = title
        this.video = video
    }

    override fun invoke(exc: Exception): Any? {
        // The exception follows the captured values, in the constructor's order.
        return CatalogUi.openPlayerOnSourceFailed(this.ui, this.view, this.tvScope, this.index, this.count, this.tvSession, this.variants, this.source, this.stages, this.title, this.video, exc)
    }
}
