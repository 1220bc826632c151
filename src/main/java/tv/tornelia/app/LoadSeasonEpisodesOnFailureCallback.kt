/*
 * Adapts CatalogUi.loadSeasonEpisodesOnFailure to a no-argument callback for a failed season load.
 * Its seven values are captured at construction, including generation and count, which the target
 * receives unchanged.
 */
package tv.tornelia.app

import android.widget.LinearLayout
import android.widget.TextView

class LoadSeasonEpisodesOnFailureCallback : Function0<Any?> {
    @JvmField val count: Int
    @JvmField val episodes: LinearLayout
    @JvmField val generation: Int
    @JvmField val ui: CatalogUi
    @JvmField val view: TextView
    @JvmField val requestScope: TvRequestScope
    @JvmField val tvSession: TvPlaybackRecoverySession

    /**
     * Takes no exception, so the target sees nothing about why the load failed.
     */
    override fun invoke(): Any? {
        return CatalogUi.loadSeasonEpisodesOnFailure(this.ui, this.view, this.episodes, this.requestScope, this.generation, this.count, this.tvSession)
    }

    constructor(ui: CatalogUi, view: TextView, episodes: LinearLayout, requestScope: TvRequestScope, generation: Int, count: Int, tvSession: TvPlaybackRecoverySession) {
        this.ui = ui
        this.view = view
        this.episodes = episodes
        this.requestScope = requestScope
        this.generation = generation
        this.count = count
        this.tvSession = tvSession
    }
}
