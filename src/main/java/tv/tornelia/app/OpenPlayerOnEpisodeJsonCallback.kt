/*
 * Wraps CatalogUi.openPlayerOnEpisodeJson as a callback taking a JSONObject, keeping the row, next
 * layout, capabilities, episode, title and UI fixed from construction. The JSON is the only
 * argument supplied at call time and is always passed last.
 */
package tv.tornelia.app

import android.widget.LinearLayout
import org.json.JSONObject

class OpenPlayerOnEpisodeJsonCallback : Function1<JSONObject, Any?> {
    @JvmField val next: LinearLayout
    @JvmField val playbackCapabilities: PlaybackCapabilities
    @JvmField val row: LinearLayout
    @JvmField val ui: CatalogUi
    @JvmField val video: CatalogEpisode
    @JvmField val title: CatalogTitle

    override fun invoke(json: JSONObject): Any? {
        return CatalogUi.openPlayerOnEpisodeJson(this.row, this.playbackCapabilities, this.video, this.title, this.ui, this.next, json)
    }

    constructor(row: LinearLayout, playbackCapabilities: PlaybackCapabilities, video: CatalogEpisode, title: CatalogTitle, ui: CatalogUi, next: LinearLayout) {
        this.row = row
        this.playbackCapabilities = playbackCapabilities
        this.video = video
        this.title = title
        this.ui = ui
        this.next = next
    }
}
