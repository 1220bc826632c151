/*
 * Success handler for one prefetch, forwarding the returned JSONObject to
 * CatalogUi.openPlayerOnPrefetched. index and count are fixed per instance, while isLast,
 * prefetchError and notes are shared Ref cells, so a write through them by one invocation is seen
 * by every callback holding the same cell.
 */
package tv.tornelia.app

import java.io.IOException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class OpenPlayerOnPrefetchedCallback : Function1<JSONObject, Any?> {
    @JvmField val count: Int
    @JvmField val index: Int
    /**
     * A mutable BooleanRef cell rather than a Boolean, so whether this is the last item can still
     * change after construction.
     */
    @JvmField val isLast: Ref.BooleanRef
    /**
     * The same map instance is handed over on each call.
     */
    @JvmField val mappedPosters: Map<CatalogTitle, String>
    @JvmField val notes: Ref.ObjectRef<StringBuilder>
    @JvmField val prefetchError: Ref.ObjectRef<IOException>
    @JvmField val playbackCapabilities: PlaybackCapabilities
    @JvmField val ui: CatalogUi
    @JvmField val tvSession: TvPlaybackRecoverySession

    override fun invoke(json: JSONObject): Any? {
        return CatalogUi.openPlayerOnPrefetched(this.isLast, this.prefetchError, this.playbackCapabilities, this.index, this.mappedPosters, this.notes, this.count, this.ui, this.tvSession, json)
    }

    constructor(isLast: Ref.BooleanRef, prefetchError: Ref.ObjectRef<IOException>, playbackCapabilities: PlaybackCapabilities, index: Int, mappedPosters: Map<CatalogTitle, String>, notes: Ref.ObjectRef<StringBuilder>, count: Int, ui: CatalogUi, tvSession: TvPlaybackRecoverySession) {
        this.isLast = isLast
        this.prefetchError = prefetchError
        this.playbackCapabilities = playbackCapabilities
        this.index = index
        this.mappedPosters = mappedPosters
        this.notes = notes
        this.count = count
        this.ui = ui
        this.tvSession = tvSession
    }
}
