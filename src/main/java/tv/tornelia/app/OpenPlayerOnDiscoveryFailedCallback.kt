/*
 * Failure handler for one discovery attempt while opening the player, forwarding the exception to
 * CatalogUi.openPlayerOnDiscoveryFailed together with 24 captured values. Most of them are shared
 * mutable state: Ref.BooleanRef flags, Ref.ObjectRef cells and arrays are the same objects held by
 * every callback built from them, so anything the target writes there is seen by the others. Only
 * index, timeout and the view and scope references are per-instance.
 */
package tv.tornelia.app

import android.widget.LinearLayout
import java.io.IOException
import kotlin.jvm.internal.Ref

class OpenPlayerOnDiscoveryFailedCallback : Function1<Exception, Any?> {
    /**
     * accepted and allAccepted are cells, not lists, so the target can replace the whole list and
     * sibling callbacks read the new one.
     */
    @JvmField val accepted: Ref.ObjectRef<List<DiscoveredSource>>
    @JvmField val allAccepted: Ref.ObjectRef<List<DiscoveredSource>>
    @JvmField val complete: Ref.BooleanRef
    /**
     * A plain BooleanArray is passed by reference, so writes to its elements are shared just like
     * the Ref cells.
     */
    @JvmField val completed: BooleanArray
    /**
     * Holds the error to report; replacing it here changes what other holders of the cell see.
     */
    @JvmField val discoveryError: Ref.ObjectRef<IOException>
    /**
     * A fixed Int copied at construction, so each instance keeps its own value even when built in
     * a loop.
     */
    @JvmField val index: Int
    @JvmField val inner: LinearLayout
    @JvmField val results: Ref.ObjectRef<StringBuilder>
    @JvmField val sawExpectedOutcome: Ref.BooleanRef
    /**
     * scout and watchdog are cells holding PlaybackPreparationSession objects, so either can be
     * swapped out or read by the target after this callback was created.
     */
    @JvmField val scout: Ref.ObjectRef<PlaybackPreparationSession>
    @JvmField val seeds: Array<TvDiscoveryPolicy.Seed>
    /**
     * A plain Long, fixed per instance, unlike the timedOut flag, which is a shared cell.
     */
    @JvmField val timeout: Long
    @JvmField val ui: CatalogUi
    @JvmField val row: LinearLayout
    @JvmField val rows: List<LinearLayout>
    @JvmField val timedOut: Ref.BooleanRef
    @JvmField val tokens: List<TvRequestScope>
    @JvmField val variants: LinearLayout
    @JvmField val watchdog: Ref.ObjectRef<PlaybackPreparationSession>
    /**
     * An array of lists, shared by reference; the target may put a new list into any slot.
     */
    @JvmField val sourceLists: Array<List<DiscoveredSource>>
    @JvmField val stopWhenFound: Ref.BooleanRef
    @JvmField val stopSearch: Ref.BooleanRef
    @JvmField val requestScope: TvRequestScope
    @JvmField val uiScope: TvRequestScope

    override fun invoke(exc: Exception): Any? {
        // The exception is always passed last, after every captured value.
        return CatalogUi.openPlayerOnDiscoveryFailed(this.complete, this.inner, this.ui, this.discoveryError, this.timeout, this.variants, this.index, this.results, this.row, this.timedOut, this.scout, this.watchdog, this.completed, this.seeds, this.sourceLists, this.rows, this.stopSearch, this.sawExpectedOutcome, this.stopWhenFound, this.accepted, this.allAccepted, this.requestScope, this.uiScope, this.tokens, exc)
    }

    constructor(complete: Ref.BooleanRef, inner: LinearLayout, ui: CatalogUi, discoveryError: Ref.ObjectRef<IOException>, timeout: Long, variants: LinearLayout, index: Int, results: Ref.ObjectRef<StringBuilder>, row: LinearLayout, timedOut: Ref.BooleanRef, scout: Ref.ObjectRef<PlaybackPreparationSession>, watchdog: Ref.ObjectRef<PlaybackPreparationSession>, completed: BooleanArray, seeds: Array<TvDiscoveryPolicy.Seed>, sourceLists: Array<List<DiscoveredSource>>, rows: List<LinearLayout>, stopSearch: Ref.BooleanRef, sawExpectedOutcome: Ref.BooleanRef, stopWhenFound: Ref.BooleanRef, accepted: Ref.ObjectRef<List<DiscoveredSource>>, allAccepted: Ref.ObjectRef<List<DiscoveredSource>>, requestScope: TvRequestScope, uiScope: TvRequestScope, tokens: List<TvRequestScope>) {
        this.complete = complete
        this.inner = inner
        this.ui = ui
        this.discoveryError = discoveryError
        this.timeout = timeout
        this.variants = variants
        this.index = index
        this.results = results
        this.row = row
        this.timedOut = timedOut
        this.scout = scout
        this.watchdog = watchdog
        this.completed = completed
        this.seeds = seeds
        this.sourceLists = sourceLists
        this.rows = rows
        this.stopSearch = stopSearch
        this.sawExpectedOutcome = sawExpectedOutcome
        this.stopWhenFound = stopWhenFound
        this.accepted = accepted
        this.allAccepted = allAccepted
        this.requestScope = requestScope
        this.uiScope = uiScope
        this.tokens = tokens
    }
}
