/*
 * Constructed once per seed with its own fixed index, order and watchdog value, while all else is
 * shared among siblings. The exception arrives at call time and is passed last, after 17 captured
 * values.
 */
package tv.tornelia.app

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Failure callback for one discovery seed, forwarding to CatalogUi.openPlayerOnSeedFailed. The
 * Ref.BooleanRef flags and Ref.ObjectRef cells are shared with sibling callbacks, so whatever the
 * target writes to stopSearch, sawExpectedOutcome, stopWhenFound, found or notes is visible
 * to the rest of the search.
 */
class OpenPlayerOnSeedFailedCallback : Function1<Exception, Any?> {
    @JvmField val seeds: Array<TvDiscoveryPolicy.Seed>
    /**
     * Replacing the list in this cell makes the new list visible to every callback sharing it.
     */
    @JvmField val found: Ref.ObjectRef<List<DiscoveredSource>>
    @JvmField val index: Int
    @JvmField val notes: Ref.ObjectRef<StringBuilder>
    @JvmField val sawExpectedOutcome: Ref.BooleanRef
    @JvmField val stopSearch: Ref.BooleanRef
    @JvmField val stopWhenFound: Ref.BooleanRef
    @JvmField val row: LinearLayout
    @JvmField val rows: List<LinearLayout>
    @JvmField val tokens: List<TvRequestScope>
    @JvmField val uiScope: TvRequestScope
    @JvmField val requestScope: TvRequestScope
    /**
     * watchdog is a plain Long fixed per instance, while watchdogSession is a shared cell whose
     * session can be replaced or read after construction.
     */
    @JvmField val watchdog: Long
    @JvmField val watchdogSession: Ref.ObjectRef<PlaybackPreparationSession>
    @JvmField val ui: CatalogUi
    /**
     * The array is shared by reference, so lists stored into its slots are seen by every holder.
     */
    @JvmField val sourceLists: Array<List<DiscoveredSource>>
    /**
     * order and index are two separate Int values, both copied at construction and both passed on.
     */
    @JvmField val order: Int

    override fun invoke(exc: Exception): Any? {
        return CatalogUi.openPlayerOnSeedFailed(this.sourceLists, this.index, this.stopSearch, this.sawExpectedOutcome, this.stopWhenFound, this.seeds, this.found, this.watchdogSession, this.ui, this.rows, this.requestScope, this.uiScope, this.tokens, this.notes, this.watchdog, this.row, this.order, exc)
    }

    /**
     * Parameters come in the same order that invoke forwards them.
     */
    constructor(sourceLists: Array<List<DiscoveredSource>>, index: Int, stopSearch: Ref.BooleanRef, sawExpectedOutcome: Ref.BooleanRef, stopWhenFound: Ref.BooleanRef, seeds: Array<TvDiscoveryPolicy.Seed>, found: Ref.ObjectRef<List<DiscoveredSource>>, watchdogSession: Ref.ObjectRef<PlaybackPreparationSession>, ui: CatalogUi, rows: List<LinearLayout>, requestScope: TvRequestScope, uiScope: TvRequestScope, tokens: List<TvRequestScope>, notes: Ref.ObjectRef<StringBuilder>, watchdog: Long, row: LinearLayout, order: Int) {
        this.sourceLists = sourceLists
        this.index = index
        this.stopSearch = stopSearch
        this.sawExpectedOutcome = sawExpectedOutcome
        this.stopWhenFound = stopWhenFound
        this.seeds = seeds
        this.found = found
        this.watchdogSession = watchdogSession
        this.ui = ui
        this.rows = rows
        this.requestScope = requestScope
        this.uiScope = uiScope
        this.tokens = tokens
        this.notes = notes
        this.watchdog = watchdog
        this.row = row
        this.order = order
    }
}
