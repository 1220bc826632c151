/*
 * Completion callback for a season episode load that takes no arguments, so results reach it only
 * through shared Ref cells. It forwards its captured values to
 * CatalogUi.renderSeasonEpisodesOnLoaded, which reads them when it runs.
 */
package tv.tornelia.app

import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import kotlin.jvm.internal.Ref

class RenderSeasonEpisodesOnLoadedCallback : Function0<Any?> {
    @JvmField val episodes: LinearLayout
    /**
     * error and episodeList are filled in by whatever code holds the same cells; the callback
     * itself only forwards the cells, never their contents at construction time.
     */
    @JvmField val error: Ref.ObjectRef<IOException>
    @JvmField val episodeList: Ref.ObjectRef<List<CatalogEpisode>>
    /**
     * A plain Int copied when constructed, so it stays fixed even if the caller moves on to
     * another season.
     */
    @JvmField val season: Int
    @JvmField val catalog: List<CatalogTitle>
    @JvmField val ui: CatalogUi
    @JvmField val title: CatalogTitle
    @JvmField val playbackCapabilities: PlaybackCapabilities
    @JvmField val row: LinearLayout
    @JvmField val next: LinearLayout
    /**
     * A cell, so the target can read or replace the TextView that other code has stored in it.
     */
    @JvmField val view: Ref.ObjectRef<TextView>
    @JvmField val video: CatalogEpisode

    override fun invoke(): Any? {
        return CatalogUi.renderSeasonEpisodesOnLoaded(this.ui, this.error, this.season, this.title, this.episodes, this.catalog, this.episodeList, this.row, this.playbackCapabilities, this.view, this.video, this.next)
    }

    constructor(ui: CatalogUi, error: Ref.ObjectRef<IOException>, season: Int, title: CatalogTitle, episodes: LinearLayout, catalog: List<CatalogTitle>, episodeList: Ref.ObjectRef<List<CatalogEpisode>>, row: LinearLayout, playbackCapabilities: PlaybackCapabilities, view: Ref.ObjectRef<TextView>, video: CatalogEpisode, next: LinearLayout) {
        this.ui = ui
        this.error = error
        this.season = season
        this.title = title
        this.episodes = episodes
        this.catalog = catalog
        this.episodeList = episodeList
        this.row = row
        this.playbackCapabilities = playbackCapabilities
        this.view = view
        this.video = video
        this.next = next
    }
}
