/*
 * Wraps CatalogUi.openPlayerOnTitleJson as a callback taking a JSONObject, with row, capabilities,
 * UI, title, episode and next layout fixed at construction. The JSON supplied at call time is
 * passed last.
 */
package tv.tornelia.app

import android.widget.LinearLayout
import org.json.JSONObject

class OpenPlayerOnTitleJsonCallback : Function1<JSONObject, Any?> {
    @JvmField val next: LinearLayout
    @JvmField val row: LinearLayout
    @JvmField val ui: CatalogUi
    @JvmField val video: CatalogEpisode
    @JvmField val title: CatalogTitle
    @JvmField val playbackCapabilities: PlaybackCapabilities

    override fun invoke(json: JSONObject): Any? {
        return CatalogUi.openPlayerOnTitleJson(this.row, this.playbackCapabilities, this.ui, this.title, this.video, this.next, json)
    }

    constructor(row: LinearLayout, playbackCapabilities: PlaybackCapabilities, ui: CatalogUi, title: CatalogTitle, video: CatalogEpisode, next: LinearLayout) {
        this.row = row
        this.playbackCapabilities = playbackCapabilities
        this.ui = ui
        this.title = title
        this.video = video
        this.next = next
    }
}
