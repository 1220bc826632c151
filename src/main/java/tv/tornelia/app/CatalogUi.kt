/*
 * Builds the TV catalog screens inside one scrolling column that sits under a fixed header row of
 * destination buttons. Each screen starts with screen(), which cancels the previous request scope,
 * bumps epoch, unbinds poster views, clears the column and returns a fresh scope. load() runs API
 * work on the activity's io executor and posts the outcome to the main thread only while that
 * scope is still live. Image views are bound to ArtworkKeys in posters, and requestArtwork() hands
 * those keys to ArtworkRequests. The detail, season and source helpers compare generation
 * counters, tickets and scopes before acting, so late replies are dropped. focusInteraction
 * snapshots decide whether focus may still be moved for the viewer.
 */
package tv.tornelia.app

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The catalog screens: the header, Home, the browse grids, Search, My List, My Library and the
 * title detail with its seasons. Loaders run the program's API function off the main thread and
 * hand their results back on it.
 */
class CatalogUi internal constructor(val activity: MainActivity) {
    /** Scroll offset and focused control of a detail page, restored after it is re-rendered. */
    data class DetailPosition(var scrollY: Int = 0, var focusTag: Any? = null)

    /** The views and selection of one title's season panel. */
    class SeasonPanelBinding(
        val tabs: LinearLayout,
        val episodes: LinearLayout,
        val selection: TvSeasonSelection,
        val title: CatalogTitle,
        var season: Int = 0,
        var focus: CatalogEpisode? = null,
    )

    private val lime = Color.rgb(193, 241, 91)
    private val muted = Color.rgb(185, 191, 179)
    /**
     * Incremented by every screen() call. keepFocus passes it to KeepFocusedCardVisibleListener
     * together with the focus state of that moment.
     */
    internal var epoch = 0
    /**
     * Bumped by interacted(). Callers keep a snapshot of it, and an unchanged value later means
     * the viewer has not moved since then.
     */
    internal var focusInteraction = 0L
    /**
     * Name of the current screen as set by screen(). showBrowse keeps focus only when re-rendering
     * this same name, and keyboardShortcut acts only while it is "Search".
     */
    internal var destination = "Home"
    /**
     * Incremented by each showDetail. The seed and full-title renders carry the value from their
     * start and do nothing once it has moved on.
     */
    private var detailGeneration = 0
    /**
     * Incremented by each season load in loadSeasonEpisodesOnTicket. Replies and failure handling
     * that carry an older value are ignored.
     */
    private var seasonGeneration = 0
    /**
     * Lives until close(), unlike requestScope. Watchlist reads and writes run in it, so their
     * replies still update state after the screen changes.
     */
    private val uiScope = TvRequestScope()
    /**
     * Replaced in screen() only after the old scope has been cancelled, so each screen's loads
     * belong to their own scope.
     */
    private var requestScope = TvRequestScope()
    private val sorts = TvCatalogSorts()
    private val years = TvCatalogYears()
    internal val watchlist = TvWatchlistState()
    /**
     * Points at the paint function of the most recently built My List button. Replies from older
     * buttons repaint the current one through it.
     */
    private var paintWatchlist: () -> Unit = {}
    /**
     * Holds full titles keyed by id. showDetailOnPage fills it, and showDetail renders straight
     * from it without a request.
     */
    private val metadata = TvMetadataCache<CatalogTitle>(now = ElapsedRealtimeSource)
    private val boundary = TvHeaderNavigation.Boundary()
    /**
     * The linked map keeps insertion order, so its entries follow the header's left-to-right
     * order. Keys are the destination names, including "Settings".
     */
    private val headerButtons = linkedMapOf<String, Button>()
    /**
     * Each artwork key lists every ImageView that shows it, so one bitmap fills all cards sharing
     * that poster. screen() empties it.
     */
    private val posters = mutableMapOf<ArtworkKey, MutableList<ImageView>>()
    /**
     * The delivery callback looks up the views bound to a key when it runs. A key that screen() or
     * backdrop() has since removed therefore updates nothing.
     */
    private val artwork = ArtworkRequests<Bitmap>(
        ArtworkLoader, ArtworkLoader::decode, Bitmap::getByteCount, { activity.main.post(it) },
        { key, bitmap -> posters[key]?.forEach { it.setImageBitmap(bitmap) } },
    )
    /**
     * Null while a screen is being built. open() then sets it for header destinations with the
     * interaction count of that moment, and keepFocus uses it to hand focus back to that header
     * button.
     */
    private var restore: TvHeaderNavigation.RestoreIntent? = null
    /**
     * The last search field built. keyboardShortcut uses it only while it is still attached and
     * the destination is Search.
     */
    private var searchField: EditText? = null
    /**
     * Set only by showHome and cleared by screen(). Card focus changes update the hero only
     * through these references.
     */
    private var heroInfo: TextView? = null
    private var heroBackdrop: ImageView? = null

    /**
     * The activity's top view: the header row on top, then the scroll view holding contents.
     */
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.rgb(16, 24, 32))
        setPadding(dp(24), dp(12), dp(24), dp(12))
    }
    private val header = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    internal val scroll = ScrollView(activity).apply { isFillViewport = true }
    /**
     * The one column that every screen clears and refills. Rows and grids are appended to it in
     * the order they are created.
     */
    internal var contents = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        private set

    /**
     * One header button per navigation destination plus Settings. Each button's click calls open
     * with its own name.
     */
    init {
        (TvHeaderNavigation.destinations + "Settings").forEach { name ->
            header.addView(button(name) { open(name) }.also { headerButtons[name] = it })
        }
        root.addView(header)
        scroll.addView(contents)
        // A height of 0 with weight 1 lets the scroll view take all the height left under the
        // header.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // Search and Settings sit at the header's edge: a held left/right moves between them once.
        listOf("Search", "Settings").forEach { name ->
            headerButtons.getValue(name).setOnKeyListener { _, keyCode, event ->
                val direction = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> TvHeaderNavigation.Direction.LEFT
                    KeyEvent.KEYCODE_DPAD_RIGHT -> TvHeaderNavigation.Direction.RIGHT
                    else -> return@setOnKeyListener false
                }
                // Other keys return false, so the platform's normal focus search handles them.
                val position = if (name == "Search") TvHeaderNavigation.Position.SEARCH else TvHeaderNavigation.Position.SETTINGS
                // For left and right, the listener's result is whatever boundary.handle returns.
                // The callback is given the position to focus, which is mapped back to the Search
                // or Settings button.
                boundary.handle(direction, event.action == KeyEvent.ACTION_DOWN, event.repeatCount == 0, position) {
                    headerButtons.getValue(if (it == TvHeaderNavigation.Position.SEARCH) "Search" else "Settings").requestFocus()
                }
            }
        }
    }

    /**
     * The result is truncated toward zero: dp(1) at density 1.5 gives 1, and dp(24) gives 36.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /** Counts a user move, so focus restores that began before it are dropped. */
    internal fun interacted() { focusInteraction++ }

    /**
     * Ends every outstanding load, whichever scope it uses, and shuts down artwork requests. After
     * this, no posted result is delivered.
     */
    internal fun close() {
        uiScope.cancel()
        requestScope.cancel()
        artwork.close()
    }

    /**
     * restore is cleared first, so no header focus is restored while the new screen is being
     * built. Names not listed in the when build nothing but still clear restore.
     */
    fun open(name: String) {
        restore = null
        when (name) {
            "Home" -> showHome()
            "Movies", "TV Shows", "Anime" -> showBrowse(name, 1)
            "My Library" -> showLibrary()
            "My List" -> showMyList(1)
            "Search" -> showSearch()
            "Settings" -> showSettings()
        }
        // Only names in TvHeaderNavigation.destinations get a restore intent. Load callbacks run
        // later, so their keepFocus calls see this value rather than null.
        restore = TvHeaderNavigation.destinations.takeIf { name in it }?.let { TvHeaderNavigation.RestoreIntent(name, focusInteraction) }
    }

    /** Starts a new screen: cancels the previous screen's requests and clears its views. */
    private fun screen(name: String): TvRequestScope {
        // Cancelling before replacing makes load() drop replies from the old screen, because their
        // scope now reports isCancelled.
        requestScope.cancel()
        requestScope = TvRequestScope()
        destination = name
        // The new epoch value marks views built from here on as belonging to this screen.
        epoch++
        posters.clear()
        heroInfo = null
        heroBackdrop = null
        // Artwork bindings are cleared just above, before artwork.retire() runs.
        artwork.retire()
        contents.removeAllViews()
        scroll.scrollTo(0, 0)
        // Exactly the button whose key equals name is selected. Names such as "Detail" or
        // "Sources" select no header button.
        headerButtons.forEach { (key, view) -> view.isSelected = key == name }
        return requestScope
    }

    /** Runs work off the main thread; the result reaches the main thread unless the scope ended. */
    internal fun <T> load(scope: TvRequestScope, work: () -> T, done: (T) -> Any?, failed: (Exception) -> Any? = {}) {
        activity.io.execute {
            var error: Exception? = null
            // Only one of value and error is set. work may itself return null, and done then
            // receives that null.
            val value = try { TvRequestScope.withCurrent(scope, work) } catch (e: Exception) { error = e; null }
            activity.main.post {
                if (scope.isCancelled) return@post
                val failure = error
                // The cast is unchecked. done receives whatever work produced, typed as T.
                @Suppress("UNCHECKED_CAST")
                if (failure != null) failed(failure) else done(value as T)
            }
        }
    }

    /**
     * The query map becomes the catalog endpoint's parameters unchanged, and the JSON reply is
     * parsed into a page of titles and a hasMore flag.
     */
    internal fun catalog(query: Map<String, String>): CatalogPage = CatalogPage.from(activity.api("/api/tv/catalog", null, query))

    // Home: the hero, one row per shelf, the categories and the personal rows.
    fun showHome() {
        // The hero's backdrop is child 0 of the HeroFrame, as hero() adds it, so the cast to
        // ImageView holds.
        val scope = screen("Home")
        val info = label("", 16f, Color.WHITE)
        val hero = hero(info)
        heroInfo = info
        heroBackdrop = hero.getChildAt(0) as ImageView
        contents.addView(hero)
        // shelfRow appends each row to contents as it is created, so Continue Watching sits above
        // the shelves. It stays hidden until its load returns items.
        val continueRow = shelfRow("Continue Watching", "home:continue").apply { visibility = View.GONE }
        TvHomeShelfPolicy.shelves.forEach { shelf ->
            val row = shelfRow(shelf.label, shelf.rowKey)
            // The shelf note goes in at index 1, between the heading and the card scroller.
            shelf.note?.let { row.addView(label(it, 12f, muted), 1) }
            load(scope, { catalog(shelf.query(12)) }, { page ->
                if (heroInfo?.text.isNullOrEmpty()) page.items.firstOrNull()?.let(::showHero)
                fillRow(row, page.items)
                // "See all" comes after the cards, and its tag lets focus be found again after a
                // re-render.
                row.cards().addView(button("See all") { showShelf(shelf, 1) }.also { it.tag = shelf.seeAllKey })
                keepFocus()
            }, { row.addView(label("Couldn't load this row.", 14f, muted)) })
        }
        val categories = shelfRow("Categories", "home:categories")
        TvHomeCategoryPolicy.choices.forEach { choice ->
            categories.cards().addView(button(choice.label) { showCategory(choice, 1) }.also { it.tag = choice.focusKey })
        }
        // This load has no failure handler, so a failed library read leaves Continue Watching
        // hidden.
        load(scope, { activity.library().read().view.continueWatching }, { items ->
            continueRow.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
            items.forEach { continueRow.cards().addView(fileButton(it, true)) }
        })
        load(scope, {
            val feed = TvTraktDiscoveryFeed.from(activity.api("/api/tv/trakt/discovery", null, emptyMap()))
            // Without Trakt rows, the newest My List title and the title last watched seed "more like" rows.
            val saved = CatalogPage.from(activity.api("/api/tv/watchlist", null, mapOf("limit" to "1", "page" to "1"))).items.firstOrNull()
            val recent = activity.library().read().view.continueWatching.firstNotNullOfOrNull { it.catalog }
            val seeds = listOf(saved?.let { TvDiscoveryPolicy.Seed(it.id, it.title) }, recent?.let { TvDiscoveryPolicy.Seed(it.titleId, it.title) })
            // A null seed gives null here and an empty list after orEmpty. The list given to
            // choose therefore always has the same two positions as seeds.
            val fallback = seeds.map { seed -> seed?.let { catalog(mapOf("collection" to "similar", "id" to it.id, "limit" to "12", "page" to "1")).items } }
            TvPersonalDiscoveryPolicy.choose(fallback.map { it.orEmpty() }, seeds, feed.rows.associateBy { it.id }, emptySet())
        }, { rows ->
            rows?.filter { it.items.isNotEmpty() }?.forEach { fillRow(shelfRow(it.heading, it.key), it.items) }
            keepFocus()
        })
        // The Home header button takes focus only when nothing else is focused.
        if (activity.currentFocus == null) headerButtons.getValue("Home").requestFocus()
        activity.homeShown()
    }

    private fun showHero(title: CatalogTitle) {
        // The hero text and backdrop are both replaced. The null checks make this a no-op once
        // screen() has cleared the references.
        heroInfo?.text = heroText(title)
        heroBackdrop?.let { backdrop(it, title.backdrop) }
    }

    /** A HeroFrame: the backdrop behind, the info at the bottom, its height following the info. */
    private fun hero(info: View): HeroFrame = HeroFrame(Ref.ObjectRef<View?>().apply { element = info }, true, this, activity).apply {
        // Child 0 is the backdrop, half transparent and cropped to fill. showHome and renderDetail
        // both read it back by index.
        addView(ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.5f }, FrameLayout.LayoutParams(-1, -1))
        addView(info, FrameLayout.LayoutParams(dp(570), -2, Gravity.BOTTOM))
    }

    /**
     * The view is removed from every key first, so a reused backdrop never gets the previous
     * title's bitmap. An unapproved URL leaves it blank.
     */
    private fun backdrop(view: ImageView, url: String) {
        posters.values.forEach { it.remove(view) }
        view.setImageDrawable(null)
        if (ArtworkUrlPolicy.approved(url)) posters.getOrPut(ArtworkKey(url, wide = true)) { mutableListOf() } += view
        // Cached art is applied at once, and the current key list is sent to ArtworkRequests.
        requestArtwork()
    }

    /**
     * The row's tag is its key, so focus code can find the row. The row appends itself to contents
     * before it is returned.
     */
    private fun shelfRow(heading: String, key: String): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        tag = key
        addView(label(heading, 20f, Color.WHITE))
        addView(HorizontalScrollView(activity).apply {
            addView(LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL })
        })
        contents.addView(this)
    }

    /**
     * Returns the horizontal card strip. It is normally inside the last child, the scroller; if a
     * label was appended after the scroller, the first HorizontalScrollView child is used instead.
     */
    private fun LinearLayout.cards(): LinearLayout =
        ((getChildAt(childCount - 1) as? HorizontalScrollView ?: (0 until childCount).map(::getChildAt)
            .filterIsInstance<HorizontalScrollView>().first()).getChildAt(0)) as LinearLayout

    /**
     * Cards are added in the order the titles arrive, and their posters are then requested in a
     * single pass.
     */
    private fun fillRow(row: LinearLayout, titles: List<CatalogTitle>) {
        val cards = row.cards()
        titles.forEach { cards.addView(card(it)) }
        requestArtwork()
    }

    /** A poster card: artwork, the title's name, the hero on focus and the detail on click. */
    private fun card(title: CatalogTitle): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // The tag "title:<id>" lets focus be located again on this card after the grid is rebuilt.
        tag = "title:${title.id}"
        isFocusable = true
        isFocusableInTouchMode = true
        background = focusBackground()
        setPadding(dp(6), dp(6), dp(6), dp(6))
        // Each card is 132 dp wide with height fitting its content. The 120×180 dp poster plus 6
        // dp padding on each side gives 132.
        layoutParams = ViewGroup.MarginLayoutParams(dp(132), -2).apply { rightMargin = dp(12); bottomMargin = dp(12) }
        addView(ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.rgb(40, 52, 64))
            // Only approved poster URLs are bound. Any other card keeps its grey background.
            if (ArtworkUrlPolicy.approved(title.poster)) posters.getOrPut(ArtworkKey(title.poster)) { mutableListOf() } += this
        }, LinearLayout.LayoutParams(dp(120), dp(180)))
        addView(label(title.title, 14f, Color.WHITE).apply { maxLines = 2 })
        // Focus changes the hero only while the Home hero is attached. On other screens heroInfo
        // is null or detached, so nothing happens.
        setOnFocusChangeListener { _, focused -> if (focused && heroInfo?.isAttachedToWindow == true) showHero(title) }
        setOnClickListener { showDetail(title) }
    }

    /**
     * Up to three lines: the name, the facts line and the overview. For example, "Dune", year
     * 2021, rating 8.0 and genres Sci-Fi and Drama with a blank overview give "Dune" on one line
     * and "2021  ·  ★ 8.0  ·  Sci-Fi, Drama" on the next.
     */
    private fun heroText(title: CatalogTitle): String = listOfNotNull(
        title.title,
        listOfNotNull(title.year.takeIf { it > 0 }?.toString(), title.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
            title.genres.takeIf { it.isNotEmpty() }?.joinToString(", ")).joinToString("  ·  "),
        title.overview.takeIf { it.isNotBlank() },
    ).joinToString("\n")

    /** Cached artwork is shown at once (ArtworkRequests fetches and delivers only what it lacks); the rest is requested. */
    private fun requestArtwork() {
        // A bitmap already held in the cache is set on every bound view without waiting for a
        // fetch.
        posters.forEach { (key, views) -> artwork.cached(key)?.let { bitmap -> views.forEach { it.setImageBitmap(bitmap) } } }
        // The keys are copied into a list, so later changes to posters do not alter what this call
        // asked for.
        artwork.update(posters.keys.toList())
    }

    /**
     * After a re-render, brings the card that held focus back on screen, and gives the header's
     * destination its focus back unless the viewer moved since choosing it.
     */
    private fun keepFocus() {
        // Each call adds a new layout listener that carries this moment's epoch, focused view and
        // interaction count.
        contents.addOnLayoutChangeListener(KeepFocusedCardVisibleListener(contents, this, epoch, activity.currentFocus, focusInteraction))
        val intent = restore ?: return
        val target = headerButtons.getValue(intent.destination)
        // The intent decides, from current focus, the Home button, the target and whether the
        // window has focus, whether moving focus is still allowed.
        if (intent.allows(activity.currentFocus, headerButtons["Home"], target, focusInteraction, activity.hasWindowFocus())) target.requestFocus()
    }

    // Browse grids: Movies, TV Shows and Anime with their sort and year pickers and paging.
    fun showBrowse(name: String, page: Int) {
        // For example, Movies page 2 starts as type=movie, limit=24, page=2. Any other name gets
        // type=tv before the sort and year pickers add their own keys.
        val query = linkedMapOf("type" to if (name == "Movies") "movie" else "tv", "limit" to "24", "page" to page.toString())
        // Anime replaces type and collection with the anime category's values. The !! requires
        // that choice to define both.
        if (name == "Anime") TvHomeCategoryPolicy.find("anime")?.let { anime ->
            query["category"] = "anime"; query["type"] = anime.animeType!!; query["collection"] = anime.animeCollection!!
        }
        sorts.applyTo(name, query)
        years.applyTo(name, query)
        // The focused view's tag is read before screen() removes the views. It is kept only when
        // this name is already showing, as after a sort, year or page change.
        val kept = activity.currentFocus?.tag?.takeIf { destination == name }
        val scope = screen(name)
        if (TvCatalogSorts.supports(name)) {
            val pickers = LinearLayout(activity)
            pickers.addView(button("Sort: ${sorts.label(name)}") {
                val choices = TvCatalogSorts.choices
                // Choosing a sort or a year re-renders from page 1 with that selection stored for
                // this name.
                dialog("Sort", choices.map { sorts.label(name, it) }) { sorts.select(name, choices[it]); showBrowse(name, 1) }
            }.also { it.tag = "sort" })
            pickers.addView(button("Year: ${TvCatalogYears.label(years.selected(name))}") {
                val choices = years.choices()
                dialog("Release year", choices.map(TvCatalogYears::label)) { years.select(name, choices[it]); showBrowse(name, 1) }
            }.also { it.tag = "year" })
            contents.addView(pickers)
            // Focus returns to the sort or year picker when the kept tag names one of them.
            kept?.let { pickers.findViewWithTag<View>(it)?.requestFocus() }
        }
        grid(scope, name, page, { catalog(query) }, kept) { showBrowse(name, it) }
    }

    private fun showShelf(shelf: TvHomeShelfPolicy.Shelf, page: Int) {
        // The focused tag is kept here without a destination check; grid() uses it only when it
        // names a paging button.
        val kept = activity.currentFocus?.tag
        val scope = screen(shelf.destination)
        contents.addView(label(shelf.label, 22f, Color.WHITE))
        // Each page asks for 24 titles, and go re-enters this function with the new page number.
        grid(scope, shelf.label, page, { catalog(shelf.query(24, page)) }, kept) { showShelf(shelf, it) }
    }

    private fun showCategory(choice: TvHomeCategoryPolicy.Selection, page: Int) {
        val kept = activity.currentFocus?.tag
        val scope = screen(choice.destination)
        contents.addView(label(choice.label, 22f, Color.WHITE))
        // For example, a choice with no anime type and destination "Movies" gives type=movie,
        // collection=popular, its genre, limit=24 and the page.
        val query = linkedMapOf("type" to (choice.animeType ?: if (choice.destination == "Movies") "movie" else "tv"),
            "collection" to (choice.animeCollection ?: "popular"), "genre" to choice.genre, "limit" to "24", "page" to page.toString())
        // Anime choices also send category=anime, alongside the anime type and collection set
        // above.
        if (choice.animeType != null) query["category"] = "anime"
        grid(scope, choice.label, page, { catalog(query) }, kept) { showCategory(choice, it) }
    }

    /** A PosterGrid page with its previous and next page buttons. */
    private fun grid(scope: TvRequestScope, heading: String, page: Int, fetch: () -> CatalogPage, kept: Any? = null, go: (Int) -> Unit) {
        val status = label("Loading $heading…", 14f, muted)
        contents.addView(status)
        load(scope, fetch, { result ->
            status.text = if (result.items.isEmpty()) "Nothing here yet." else "Page $page"
            val grid = PosterGrid(activity)
            result.items.forEach { grid.addView(card(it)) }
            contents.addView(grid)
            val paging = LinearLayout(activity)
            // TvCatalogSorts returns null when there is no previous page, and no button is added
            // then. The same applies to the next page when hasMore is false.
            TvCatalogSorts.previous(page)?.let { previous -> paging.addView(button("Previous page") { go(previous) }.also { it.tag = "previous-page" }) }
            TvCatalogSorts.next(page, result.hasMore)?.let { next -> paging.addView(button("Next page") { go(next) }.also { it.tag = "next-page" }) }
            contents.addView(paging)
            // Focus goes back to a paging button only if the kept tag names one. If that button no
            // longer exists, such as Next on the last page, the first paging button takes focus.
            kept?.let { tag -> (paging.findViewWithTag<View>(tag) ?: paging.getChildAt(0))?.takeIf { tag in listOf("previous-page", "next-page") }?.requestFocus() }
            requestArtwork()
            keepFocus()
        }, { status.text = failureText(it) })
    }

    // Search: a text field whose editor actions follow TvSearchInputPolicy.
    fun showSearch() {
        val scope = screen("Search")
        val field = EditText(activity).apply {
            hint = "Search movies and shows"
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setTextColor(Color.WHITE)
            setHintTextColor(muted)
        }
        searchField = field
        val results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Each submit clears the earlier results. Blank or whitespace-only text shows a prompt and
        // sends no request.
        fun submit() {
            results.removeAllViews()
            val text = field.text.toString().trim()
            if (text.isEmpty()) return results.addView(label("Type a title to search.", 14f, muted))
            val status = label("Searching…", 14f, muted).also(results::addView)
            // Every search runs in the screen's scope, so an earlier search's reply is still
            // delivered after a newer submit.
            load(scope, { catalog(mapOf("query" to text, "limit" to "24", "page" to "1")) }, { page ->
                status.text = if (page.items.isEmpty()) "No results for “$text”." else "Results for “$text”"
                val grid = PosterGrid(activity)
                page.items.forEach { grid.addView(card(it)) }
                results.addView(grid)
                requestArtwork()
            }, { status.text = failureText(it) })
        }
        field.setOnEditorActionListener { _, actionId, event ->
            when (TvSearchInputPolicy.editorAction(actionId, event?.keyCode, event?.action, event?.repeatCount ?: 0, event?.isCanceled ?: false)) {
                TvSearchInputPolicy.Action.SUBMIT -> { submit(); true }
                TvSearchInputPolicy.Action.CONSUME -> true
                TvSearchInputPolicy.Action.PASS -> false
            }
        }
        contents.addView(field)
        contents.addView(results)
        field.requestFocus()
    }

    /** MENU while browsing the search page (not typing in its field) opens the keyboard on the field. */
    internal fun keyboardShortcut(keyCode: Int): Boolean {
        // Returns false unless the search screen is current and its field is still attached.
        val field = searchField?.takeIf { destination == "Search" && it.isAttachedToWindow } ?: return false
        if (!TvSearchInputPolicy.shouldOpenKeyboardShortcut(true, field.hasFocus(), keyCode)) return false
        field.requestFocus()
        // Focus moves to the field before the keyboard is requested for it.
        activity.getSystemService(InputMethodManager::class.java)?.showSoftInput(field, 0)
        return true
    }
    /**
     * The season panel built most recently. seriesButton and the next-page loader read it, and
     * each seasonPanel call replaces it.
     */
    internal var panel: SeasonPanelBinding? = null
    /**
     * The language code of the default locale, or "en" when that is blank.
     */
    internal val language: String get() = java.util.Locale.getDefault().language.ifBlank { "en" }

    private fun showSettings() {
        screen("Settings")
        contents.addView(label("TorneLia TV ${BuildConfig.VERSION_NAME}", 20f, Color.WHITE))
        // The button does nothing when the activity has no updater.
        contents.addView(button("Check for updates") { activity.updater?.checkManually() }.also { it.tag = "check-updates" })
    }

    // My List: the watchlist page, kept consistent with TvWatchlistState.
    fun showMyList(page: Int) {
        val scope = screen("My List")
        // The ticket is taken before the page is requested, so the watchlist state can tell which
        // read a reply answers.
        val ticket = watchlist.beginPageRead()
        grid(scope, "My List", page, {
            CatalogPage.from(activity.api("/api/tv/watchlist", null, mapOf("limit" to "24", "page" to page.toString())))
                .also { result -> activity.main.post { watchlist.acceptPage(ticket, result.items.map(CatalogTitle::id)) } }
        }) { showMyList(it) }
    }

    // My Library: the library with local progress laid over it.
    fun showLibrary() {
        val scope = screen("My Library")
        val status = label("Loading My Library…", 14f, muted).also(contents::addView)
        // This single read supplies the items, the Continue Watching entries, the sync flag and
        // the raw response's errors.
        load(scope, { activity.library().read() }, { read ->
            status.text = if (read.view.items.isEmpty()) "Your library is empty." else "My Library"
            // Each entry in the response's "errors" array is shown as its own message line.
            read.response.optJSONArray("errors").objects().forEach { contents.addView(label(it.optString("message"), 14f, muted)) }
            if (read.view.waitingForSync) contents.addView(label("Progress on this TV is waiting to sync.", 14f, muted))
            // The Continue Watching row exists only when there are entries. shelfRow appends it
            // after the status and error lines.
            if (read.view.continueWatching.isNotEmpty()) {
                val row = shelfRow("Continue Watching", "library:continue")
                read.view.continueWatching.forEach { row.cards().addView(fileButton(it, true)) }
            }
            read.view.items.forEach { contents.addView(fileButton(it, false)) }
        }, { status.text = failureText(it) })
    }

    private fun fileButton(file: LibraryFile, resume: Boolean): Button {
        // An integer percentage is shown only when both values are positive. For example, 1800 of
        // 3600 seconds gives " · 50%", and 1799 gives " · 49%".
        val progress = if (file.durationSeconds > 0 && file.positionSeconds > 0) " · ${file.positionSeconds * 100 / file.durationSeconds}%" else ""
        // The tag "file:<id>" lets focus code find the button again. A click plays from the saved
        // position when resume is true.
        return button(playbackTitle(file) + progress) { activity.playFile(file, resume) }.also { it.tag = "file:${file.id}" }
    }

    // Title detail: shown at once from its seed, then re-rendered from the full title.
    fun showDetail(seed: CatalogTitle) {
        val scope = screen("Detail")
        // The id is taken after screen() so that any older render or reply now carries a stale
        // generation.
        val id = ++detailGeneration
        val detail = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        contents.addView(detail)
        ShowDetailFromSeedCallback(this, seed, detail, contents, scroll, id).invoke()
        // One position object is shared by every full-title render of this detail, to carry scroll
        // and focus across re-renders.
        val position = DetailPosition()
        val render = ShowDetailOnPageCallback(this, seed, detail, id, focusInteraction, position, contents, scroll)
        // A cached full title is rendered at once as a one-item page, and no request is sent;
        // `.let {}` turns the result into Unit for the return.
        metadata[seed.id]?.let { return render(CatalogPage(listOf(it), false, 1)).let {} }
        // On failure, the message goes below the seed render, which stays on screen.
        load(scope, { CatalogPage.from(activity.api("/api/tv/title", null, mapOf("id" to seed.id))) }, render,
            { detail.addView(label(failureText(it), 14f, muted)) })
    }

    private fun renderDetail(title: CatalogTitle, detail: LinearLayout) {
        // Every render rebuilds the whole detail, for the seed and again for the full title.
        detail.removeAllViews()
        val text = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        text.addView(label(title.title, 28f, Color.WHITE))
        title.tagline.takeIf { it.isNotBlank() }?.let { text.addView(label(it, 16f, lime)) }
        // For example, year 2010, PG-13, 148 minutes, rating 8.4 and genre Action give "2010  ·
        // PG-13  ·  148 min  ·  ★ 8.4  ·  Action". Parts that are zero or blank are left out.
        text.addView(label(listOfNotNull(title.year.takeIf { it > 0 }?.toString(), title.certification.takeIf { it.isNotBlank() },
            title.runtime.takeIf { it > 0 }?.let { "$it min" }, title.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
            title.genres.joinToString(", ").takeIf { it.isNotBlank() }).joinToString("  ·  "), 14f, muted))
        text.addView(label(title.overview, 16f, Color.WHITE))
        if (title.cast.isNotEmpty()) text.addView(label("Cast: " + title.cast.joinToString(", "), 14f, muted))
        val hero = hero(text)
        detail.addView(hero)
        // The backdrop is rebound through backdrop(), which unbinds the view from any earlier key.
        backdrop(hero.getChildAt(0) as ImageView, title.backdrop)
        val actions = LinearLayout(activity)
        detail.addView(actions)
        // A movie's Play and Sources act on the movie as one video. For a show, Play waits for
        // seriesButton.
        if (title.type == "movie") {
            val video = movieVideo(title)
            actions.addView(button("Play") { activity.playTitle(title, video, actions) }.also { it.tag = "play" })
            actions.addView(button("Sources") { showSources(title, null) }.also { it.tag = "sources" })
        } else {
            // A show's Play holds focus from the seed; it learns its episode once the full title is here.
            val play = button("Play") {}.also { it.tag = "play"; actions.addView(it) }
            // The seed render has no details, so its Play keeps an empty click until the full
            // title renders.
            if (title.detailsLoaded) seriesButton(title, play)
        }
        actions.addView(watchlistButton(title))
        // Only a series with loaded details gets the season panel, which is placed below the
        // actions.
        if (title.type == "tv" && title.detailsLoaded) seasonPanel(title, detail)
    }

    /** A movie is played as its own single "episode" with season and number 0. */
    internal fun movieVideo(title: CatalogTitle) =
        CatalogEpisode(title.id, 0, 0, title.title, title.overview, title.backdrop, title.runtime, title.releaseDate)

    private fun watchlistButton(title: CatalogTitle): Button {
        // The My List label is chosen in this order: busy, then error, then saved, then not saved.
        val view = button("My List") {}.also { it.tag = "watchlist" }
        fun paint() {
            val state = watchlist.membership(title.id)
            view.text = when {
                state.busy -> "My List…"
                state.error -> "My List: couldn't update. Retry"
                state.saved == true -> "✓ In My List"
                else -> "+ My List"
            }
        }
        // A reply paints the newest button: the full title's render replaces the seed's.
        paintWatchlist = ::paint
        // A null ticket means no new read is started, and the current state is only repainted.
        fun read() {
            val ticket = watchlist.beginRead(title.id) ?: return paint()
            paint()
            // uiScope outlives the screen, so the result still reaches the watchlist state after
            // navigation.
            load(uiScope, { activity.api("/api/tv/watchlist/item", null, mapOf("titleId" to title.id)).getBoolean("saved") },
                { watchlist.completeRead(ticket, it); paintWatchlist() }, { watchlist.failed(ticket); paintWatchlist() })
        }
        view.setOnClickListener {
            val state = watchlist.membership(title.id)
            // An unknown membership, or one that needs a retry, triggers a re-read instead of a
            // toggle.
            if (state.retryRead || state.saved == null) return@setOnClickListener read()
            // The requested value is the opposite of the current one. A null ticket means the
            // click is ignored.
            val ticket = watchlist.beginMutation(title.id, !state.saved) ?: return@setOnClickListener
            paint()
            val body = JSONObject().put("titleId", title.id).put("saved", ticket.requestedSaved)
            load(uiScope, { activity.api("/api/tv/watchlist/item", body, emptyMap()).getBoolean("saved") },
                { watchlist.completeMutation(ticket, it); paintWatchlist() }, { watchlist.failed(ticket); paintWatchlist() })
        }
        // A membership that is still unknown is read when the button is built. A known one is just
        // painted.
        if (watchlist.membership(title.id).saved == null) read() else paint()
        return view
    }

    /** Names and plays the episode a series' button would start, from the series progress. */
    private fun seriesButton(title: CatalogTitle, play: Button) {
        play.text = "Play"
        // The scope is taken when the call is made, so the reply is dropped once the viewer leaves
        // this screen.
        load(requestScope, {
            val remote = TvSeriesProgress.from(activity.api("/api/tv/series-progress", null, mapOf("titleId" to title.id)))
            val lookup = activity.episodeLookup()
            // Known progress gives "Play next" with the next episode when completed, or "Continue"
            // on the same one. When that finds nothing, "Play" starts the first episode.
            when (val selection = TvSeriesEntry.select(title, remote, activity.journal?.snapshot(true).orEmpty())) {
                is TvSeriesSelection.Known -> selection.progress?.catalog?.let { catalog ->
                    if (selection.progress.completed) lookup.next(catalog)?.let { "Play next" to it }
                    else lookup.exact(catalog)?.let { "Continue" to it }
                } ?: lookup.first(title.id)?.let { "Play" to it }
                is TvSeriesSelection.ExternalCompleted -> selection.progress.completedCatalog(title)?.let(lookup::next)?.let { "Play next" to it }
                TvSeriesSelection.Unknown -> lookup.first(title.id)?.let { "Play" to it }
            }
        }, { choice ->
            val (verb, target) = choice ?: return@load null
            // For example, verb "Continue" with season 2, episode 5 and title "Pilot" gives
            // "Continue S2 E5: Pilot".
            play.text = "$verb S${target.episode.season} E${target.episode.number}: ${target.episode.title}"
            // The panel is told which episode to focus only when it shows this same title.
            panel?.takeIf { it.title.id == title.id }?.focus = target.episode
            play.setOnClickListener { activity.playTitle(target.title, target.episode, play.parent as LinearLayout) }
        })
    }

    private fun seasonPanel(title: CatalogTitle, detail: LinearLayout) {
        // Seasons numbered 0 or below are left out, and the rest are ordered by
        // TvSeasonNumberComparator.
        val seasons = title.seasons.filter { it.number > 0 }.sortedWith(TvSeasonNumberComparator())
        if (seasons.isEmpty()) return
        val tabs = LinearLayout(activity)
        val episodes = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        detail.addView(HorizontalScrollView(activity).apply { addView(tabs) })
        detail.addView(episodes)
        // Building the panel replaces this.panel, so later season and episode loads use the new
        // title's panel.
        val panel = SeasonPanelBinding(tabs, episodes, TvSeasonSelection(), title).also { this.panel = it }
        seasons.forEach { season ->
            tabs.addView(button(season.title.ifBlank { "Season ${season.number}" }) { selectSeason(panel, season.number) }
                .also { it.tag = "season:${season.number}" })
        }
        // The first season after sorting is loaded straight away.
        selectSeason(panel, seasons.first().number)
    }

    internal fun selectSeason(panel: SeasonPanelBinding, season: Int) {
        // Only the tab tagged with this season number is marked selected.
        for (index in 0 until panel.tabs.childCount) panel.tabs.getChildAt(index).let { it.isSelected = it.tag == "season:$season" }
        panel.season = season
        // The new ticket makes the panel's selection own this season, so loads for earlier tickets
        // stop at owns().
        val ticket = panel.selection.select(panel.title.id, season)
        // The focus target is the panel's remembered episode only when it is in this season.
        // Otherwise a movie-style video for the title is passed.
        LoadSeasonEpisodesOnTicketCallback(panel.episodes, this, panel, ticket, panel.focus?.takeIf { it.season == season } ?: movieVideo(panel.title), panel.title).invoke()
    }

    /**
     * Cases are tested in order. For example, an ApiFailure with status 500 and code "x" gives
     * "Something went wrong (500 x).", and any non-ApiFailure gives the connection message.
     */
    internal fun failureText(error: Exception): String = when {
        error is ApiFailure && TvPlaybackFailurePolicy.requiresSubscription(error.status, error.code) ->
            TvPlaybackFailurePolicy.subscriptionMessage(activity.server, BuildConfig.DEBUG)
        error is ApiFailure && error.status == 401 -> "This TV is not connected to TorneLia."
        error is ApiFailure -> "Something went wrong (${error.status} ${error.code})."
        else -> "TorneLia couldn't be reached. Check the connection and try again."
    }

    /**
     * chosen receives the index of the tapped item in items.
     */
    private fun dialog(title: String, items: List<String>, chosen: (Int) -> Unit) {
        AlertDialog.Builder(activity).setTitle(title).setItems(items.toTypedArray()) { _, which -> chosen(which) }.show()
    }

    internal fun label(text: String, size: Float, color: Int): TextView = TextView(activity).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(0, dp(4), 0, dp(4))
    }

    /**
     * The minimum heights are set to zero so the padding alone sets the height. Buttons wrap their
     * content, with 12 dp right and 8 dp bottom margins.
     */
    internal fun button(text: String, click: () -> Unit): Button = Button(activity).apply {
        this.text = text
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = true
        setTextColor(Color.WHITE)
        minimumHeight = 0
        minHeight = 0
        setPadding(dp(16), dp(8), dp(16), dp(8))
        background = focusBackground()
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(12); bottomMargin = dp(8) }
        setOnClickListener { click() }
    }

    /** Focused controls get a lime outline; selected ones a lighter fill. */
    private fun focusBackground() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
            setColor(Color.rgb(54, 70, 35)); cornerRadius = dp(8).toFloat(); setStroke(dp(2), lime)
        })
        addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply {
            setColor(Color.rgb(60, 72, 84)); cornerRadius = dp(8).toFloat()
        })
        // A StateListDrawable uses the first state that matches, so a control that is both focused
        // and selected shows the lime outline. The empty state set matches everything else.
        addState(intArrayOf(), GradientDrawable().apply { setColor(Color.rgb(32, 39, 30)); cornerRadius = dp(8).toFloat() })
    }

    companion object {
        /**
         * The first season load and each "More episodes" request ask for this many episodes.
         */
        private const val EPISODE_PAGE = 25

        @JvmStatic
        fun showDetailFromSeed(ui: CatalogUi, seedTitle: CatalogTitle, contents: LinearLayout, container: ViewGroup, scroll: ScrollView, id: Int): Any? {
            // Nothing happens once a newer detail has started or contents has left its container.
            if (id != ui.detailGeneration || contents.parent !== container) return null
            ui.renderDetail(seedTitle, contents)
            scroll.scrollTo(0, 0)
            // After the seed render, the view returns to the top and focus goes to Play.
            contents.findViewWithTag<View>("play")?.requestFocus()
            return null
        }

        @JvmStatic
        fun showDetailOnPage(ui: CatalogUi, seededTitle: CatalogTitle, contents: LinearLayout, generation: Int, position: Long,
                             detailPosition: DetailPosition, container: ViewGroup, scroll: ScrollView, catalogPage: CatalogPage): Any? {
            // A reply for an older detail, or one that names another title, is dropped.
            if (generation != ui.detailGeneration || contents.parent !== container) return null
            // The reply must contain the same id and type as the seed; otherwise it is ignored.
            val title = catalogPage.items.firstOrNull { it.id == seededTitle.id && it.type == seededTitle.type } ?: return null
            // A reply equal to the seed would redraw the same content, so it is dropped.
            if (title == seededTitle) return null
            ui.metadata[title.id] = title
            detailPosition.scrollY = scroll.scrollY
            // The focus tag is kept only when focus lies inside this detail's contents.
            detailPosition.focusTag = ui.activity.currentFocus?.takeIf { contents.isAncestorOf(it) }?.tag
            ui.renderDetail(title, contents)
            // The scroll is restored in a post, so it runs after the rebuilt views have been laid
            // out.
            scroll.post { scroll.scrollTo(0, detailPosition.scrollY) }
            // Focus returns to the same control only if the viewer has not moved since.
            if (ui.focusInteraction == position) detailPosition.focusTag?.let { contents.findViewWithTag<View>(it)?.requestFocus() }
            return null
        }

        /**
         * Walks up the parent chain from the view and returns true when it meets this group.
         */
        private fun ViewGroup.isAncestorOf(view: View): Boolean {
            var parent = view.parent
            while (parent != null) { if (parent === this) return true; parent = parent.parent }
            return false
        }

        @JvmStatic
        fun loadSeasonEpisodesOnTicket(episodes: LinearLayout, ui: CatalogUi, panel: SeasonPanelBinding, ticket: TvSeasonSelection.Ticket,
                                       video: CatalogEpisode, title: CatalogTitle): Any? {
            // A ticket no longer owned by the panel's selection means a newer season was chosen,
            // so nothing is loaded.
            if (!panel.selection.owns(ticket)) return null
            val generation = ++ui.seasonGeneration
            episodes.removeAllViews()
            // These holders pass the status view, the error and the episode list between the
            // worker and the main-thread callback.
            val status = Ref.ObjectRef<TextView>().apply { element = ui.label("Loading season ${ticket.season}…", 14f, ui.muted) }
            episodes.addView(status.element)
            val error = Ref.ObjectRef<IOException>()
            val list = Ref.ObjectRef<List<CatalogEpisode>>()
            val rows = LinearLayout(ui.activity).apply { orientation = LinearLayout.VERTICAL }
            val next = LinearLayout(ui.activity).apply { orientation = LinearLayout.VERTICAL }
            // The current screen's scope is captured, and the "More episodes" requests reuse it.
            val scope = ui.requestScope
            ui.load(scope, {
                try {
                    // The first page starts at offset 0 and asks for EPISODE_PAGE episodes.
                    val page = ui.seasonPage(title.id, ticket.season, 0, EPISODE_PAGE)
                    val season = page.items.firstOrNull { it.id == title.id }?.seasons?.firstOrNull { it.number == ticket.season }
                    // A season missing from the reply, or failing the policy's check, is treated
                    // as an I/O failure.
                    if (!TvSeasonSelection.validSeason(title.id, ticket.season, season)) throw IOException("Invalid season")
                    list.element = season!!.episodes.sortedWith(TvEpisodeNumberComparator())
                    page.hasMore
                } catch (e: IOException) {
                    error.element = e
                    false
                } catch (e: ApiFailure) {
                    // An API failure is wrapped with its display text, so the retry line can show
                    // it. Returning false means no "More episodes" button.
                    error.element = IOException(ui.failureText(e), e)
                    false
                }
            }, { more ->
                if (generation != ui.seasonGeneration) return@load null
                if (error.element != null) {
                    // Only when the selection accepts the failure does the status become a retry
                    // control that reloads this season.
                    if (panel.selection.failed(ticket)) {
                        LoadSeasonEpisodesOnFailureCallback(ui, status.element, episodes, scope, generation, 0, ui.activity.recoveryFor(title)).invoke()
                        status.element.setOnClickListener { ui.selectSeason(panel, ticket.season) }
                    }
                    return@load null
                }
                // Success is applied only if the selection still considers this ticket ready.
                if (!panel.selection.ready(ticket)) return@load null
                episodes.addView(rows)
                RenderSeasonEpisodesOnLoadedCallback(ui, error, ticket.season, title, episodes, listOf(title), list, rows, ui.activity.capabilities, status, video, next).invoke()
                // The "More episodes" control is added only when the first page reports more. Its
                // first click asks for page 2 at offset EPISODE_PAGE.
                if (more) next.addView(ui.button("More episodes") {}.also { button ->
                    button.tag = "more-episodes"
                    val loading = Ref.ObjectRef<Boolean>().apply { element = false }
                    button.setOnClickListener {
                        // The row count is read at click time, so it equals the number of episodes
                        // already shown.
                        RequestSeriesEpisodesNextPageCallback(loading, ui, 2, next, rows, EPISODE_PAGE, ui.language, scope, EPISODE_PAGE, rows.childCount).invoke()
                    }
                })
            })
            return null
        }

        @JvmStatic
        fun loadSeasonEpisodesOnFailure(ui: CatalogUi, view: TextView, episodes: LinearLayout, requestScope: TvRequestScope, generation: Int,
                                        count: Int, tvSession: TvPlaybackRecoverySession): Any? {
            // Nothing changes once the scope ended, a newer load began or the status view has left
            // the episode list.
            if (requestScope.isCancelled || generation != ui.seasonGeneration || view.parent !== episodes) return null
            // Rows already shown stay; the status line turns into a retry control.
            view.text = (if (count > 0) "Couldn't load more episodes." else "Couldn't load this season.") + " Select to retry."
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.background = ui.focusBackground()
            view.tag = "season-retry"
            // Focus moves to the retry line only while the recovery session is active and focus is
            // already in the episode list.
            if (tvSession.active && episodes.hasFocus()) view.requestFocus()
            return null
        }

        @JvmStatic
        fun renderSeasonEpisodesOnLoaded(ui: CatalogUi, error: Ref.ObjectRef<IOException>, season: Int, title: CatalogTitle, episodes: LinearLayout,
                                         catalog: List<CatalogTitle>, episodeList: Ref.ObjectRef<List<CatalogEpisode>>, row: LinearLayout,
                                         playbackCapabilities: PlaybackCapabilities, view: Ref.ObjectRef<TextView>, video: CatalogEpisode,
                                         next: LinearLayout): Any? {
            // Nothing is rendered after a load error or when the title is not in the given catalog
            // list.
            if (error.element != null || catalog.none { it.id == title.id }) return null
            // Focus moves into the list only if it still rests where the load began.
            val guard = TvSeasonFocusGuard(ui.activity.currentFocus?.takeIf { it.tag == "season:$season" }, ui.focusInteraction)
            // The loading line is removed before rows are added, and the "More episodes" holder is
            // placed after them.
            episodes.removeView(view.element)
            val list = episodeList.element.orEmpty()
            // An empty season shows a single placeholder line.
            if (list.isEmpty()) row.addView(ui.label("No episodes yet.", 14f, ui.muted))
            list.forEach { row.addView(ui.episodeRow(title, it, playbackCapabilities, next)) }
            episodes.addView(next)
            // No button tagged for the video means nothing receives focus.
            val target = row.findViewWithTag<View>("episode:${video.id}") ?: return null
            if (guard.allows(ui.activity.currentFocus, ui.focusInteraction, null, ui.activity.hasWindowFocus())) target.requestFocus()
            return null
        }

        @JvmStatic
        fun requestSeriesEpisodesNextPage(isLoading: Ref.ObjectRef<Boolean>, ui: CatalogUi, page: Int, episodes: LinearLayout, container: LinearLayout,
                                          offset: Int, activeLanguage: String, requestScope: TvRequestScope, pageSize: Int, count: Int): Any? {
            // One page at a time: `episodes` holds the "More episodes" control, `container` the rows.
            val panel = ui.panel ?: return null
            // A request already in flight, or an ended scope, makes the click do nothing.
            if (isLoading.element == true || requestScope.isCancelled) return null
            isLoading.element = true
            val more = episodes.findViewWithTag<TextView>("more-episodes")
            more?.text = "Loading more episodes ($count shown)…"
            // The part after the last '-' read as a number, so an id ending "-42" gives 42. An id
            // with no numeric tail gives null.
            val tmdbId = panel.title.id.substringAfterLast('-').toLongOrNull()
            val append = AppendSeasonEpisodeRowsOnPageCallback(panel.season, ui, container, panel.title.type == "movie", tmdbId, offset, pageSize, activeLanguage, requestScope)
            ui.load(requestScope, { ui.seasonPage(panel.title.id, panel.season, offset, pageSize, activeLanguage) }, { result ->
                isLoading.element = false
                append(result)
                // Focus on "More episodes" moves to the first new episode, which the rows pushed out of view.
                if (more?.isFocused == true) (container.getChildAt(count) as? ViewGroup)?.getChildAt(0)?.requestFocus()
                // With no more pages the control is removed. Otherwise it is re-armed with the
                // next offset, for example 25, then 50, then 75 for a page size of 25.
                if (!result.hasMore) episodes.removeView(more) else more?.apply {
                    text = "More episodes"
                    setOnClickListener {
                        requestSeriesEpisodesNextPage(isLoading, ui, page + 1, episodes, container, offset + pageSize, activeLanguage, requestScope, pageSize, container.childCount)
                    }
                }
            }, { isLoading.element = false; more?.text = "Couldn't load more episodes. Select to retry." })
            return null
        }

        @JvmStatic
        fun appendSeasonEpisodeRowsOnPage(seasonNumber: Int, ui: CatalogUi, view: LinearLayout, isMoviePanel: Boolean, tmdbId: Long?, offset: Int,
                                          limit: Int, activeLanguage: String, requestScope: TvRequestScope, catalogPage: CatalogPage): Any? {
            // Rows already shown are not added twice.
            if (requestScope.isCancelled || isMoviePanel) return null
            // With a numeric id, the title whose trailing number matches is used; without one, the
            // first title in the page.
            val title = catalogPage.items.firstOrNull { tmdbId == null || it.id.substringAfterLast('-').toLongOrNull() == tmdbId } ?: return null
            val season = title.seasons.firstOrNull { it.number == seasonNumber }
            if (!TvSeasonSelection.validSeason(title.id, seasonNumber, season)) return null
            // At most limit episodes are taken in order, and any whose episode button is already
            // in the list is skipped.
            season!!.episodes.sortedWith(TvEpisodeNumberComparator()).take(limit).filter { view.findViewWithTag<View>("episode:${it.id}") == null }
                .forEach { view.addView(ui.episodeRow(title, it, ui.activity.capabilities, view)) }
            return null
        }

        @JvmStatic
        fun openPlayerOnTitleJson(row: LinearLayout, playbackCapabilities: PlaybackCapabilities, ui: CatalogUi, title: CatalogTitle,
                                  video: CatalogEpisode, next: LinearLayout, json: JSONObject): Any? =
            ui.activity.openCandidates(title, null, json, playbackCapabilities, row, next)

        @JvmStatic
        fun openPlayerOnEpisodeJson(row: LinearLayout, playbackCapabilities: PlaybackCapabilities, video: CatalogEpisode, title: CatalogTitle,
                                    ui: CatalogUi, next: LinearLayout, json: JSONObject): Any? =
            ui.activity.openCandidates(title, video, json, playbackCapabilities, row, next)

        @JvmStatic
        fun openPlayerOnPrefetched(isLast: Ref.BooleanRef, prefetchError: Ref.ObjectRef<IOException>, playbackCapabilities: PlaybackCapabilities,
                                   index: Int, mappedPosters: Map<CatalogTitle, String>, notes: Ref.ObjectRef<StringBuilder>, count: Int,
                                   ui: CatalogUi, tvSession: TvPlaybackRecoverySession, json: JSONObject): Any? {
            // A prefetched resolve reply opens the player unless the session moved on meanwhile.
            if (!tvSession.active) return null
            // A reply that fails to parse is recorded, for example as "Source 2 of 5 could not be
            // opened.", and nothing plays; attempt() then sees prefetchError and tries the next
            // source.
            val ready = try { ReadyPlayback.from(json) } catch (e: Exception) {
                prefetchError.element = IOException("Invalid playback reply", e)
                notes.element?.append("Source ${index + 1} of $count could not be opened.\n")
                return null
            }
            // The first key of the map supplies the catalog presentation. An empty map plays the
            // reply as parsed.
            val title = mappedPosters.keys.firstOrNull()
            ui.activity.play(if (title != null) ready.withCatalogPresentation(title, null) else ready, tvSession, automatic = true)
            // isLast becomes true when index + 1 reaches count.
            isLast.element = index + 1 >= count
            return null
        }

        @JvmStatic
        fun openPlayerOnSourceFailed(ui: CatalogUi, view: TextView, tvScope: TvRequestScope, index: Int, count: Int, tvSession: TvPlaybackRecoverySession,
                                     variants: LinearLayout, source: DiscoveredSource, stages: LinearLayout, title: CatalogTitle, video: CatalogEpisode,
                                     exc: Exception): Any? {
            // After the attempt's scope has ended, the failure is not shown.
            if (tvScope.isCancelled) return null
            view.text = "${TvSourcePresentation.heading(source)}: ${ui.failureText(exc)}"
            val disposition = SourceSelectionPolicy.failureDisposition((exc as? ApiFailure)?.status, (exc as? ApiFailure)?.code)
            // A failing source falls to the next one in the list unless the failure stops all sources.
            if (disposition == AutoSourceFailure.STOP || !TvPlaybackFailurePolicy.permitsAlternate(exc) || index + 1 >= count) {
                stages.addView(ui.label(ui.failureText(exc), 14f, Color.WHITE))
                tvSession.cancel()
                return null
            }
            (0 until variants.childCount).map(variants::getChildAt).filter { it.tag is DiscoveredSource }
                .drop(index + 1).firstOrNull { disposition != AutoSourceFailure.SKIP_PROVIDER || (it.tag as DiscoveredSource).provider != source.provider }
                ?.performClick()
            return null
        }

        @JvmStatic
        fun openPlayerOnSeedFailed(sourceLists: Array<List<DiscoveredSource>>, index: Int, stopSearch: Ref.BooleanRef, sawExpectedOutcome: Ref.BooleanRef,
                                   stopWhenFound: Ref.BooleanRef, seeds: Array<TvDiscoveryPolicy.Seed>, found: Ref.ObjectRef<List<DiscoveredSource>>,
                                   watchdogSession: Ref.ObjectRef<PlaybackPreparationSession>, ui: CatalogUi, rows: List<LinearLayout>,
                                   requestScope: TvRequestScope, uiScope: TvRequestScope, tokens: List<TvRequestScope>,
                                   notes: Ref.ObjectRef<StringBuilder>, watchdog: Long, row: LinearLayout, order: Int, exc: Exception): Any? {
            // Nothing happens once either scope has ended.
            if (requestScope.isCancelled || uiScope.isCancelled) return null
            // The seed's list is emptied and its token cancelled, so it adds no more sources.
            sourceLists[index] = emptyList()
            tokens.getOrNull(index)?.cancel()
            val failure = exc as? ApiFailure
            // A seed with nothing to offer is an expected outcome; a stopping failure ends the search.
            if (failure?.status == 404) sawExpectedOutcome.element = true
            // A STOP failure ends the search and cancels the watchdog session, if there is one.
            if (SourceSelectionPolicy.failureDisposition(failure?.status, failure?.code) == AutoSourceFailure.STOP) {
                stopSearch.element = true
                watchdogSession.element?.cancel()
            }
            notes.element?.append("${seeds.getOrNull(index)?.title ?: "Source search ${order + 1}"}: ${ui.failureText(exc)}\n")
            // The result rows are revealed, with the notes or else the failure text, once the
            // search stopped, something was found while stopWhenFound is set, or every seed's list
            // is empty.
            if (stopSearch.element || (stopWhenFound.element && found.element.orEmpty().isNotEmpty()) || sourceLists.all { it.isEmpty() }) {
                rows.forEach { it.visibility = View.VISIBLE }
                row.addView(ui.label(notes.element?.toString()?.trim().orEmpty().ifBlank { ui.failureText(exc) }, 14f, ui.muted))
            }
            return null
        }

        @JvmStatic
        fun openPlayerOnDiscoveryFailed(complete: Ref.BooleanRef, inner: LinearLayout, ui: CatalogUi, discoveryError: Ref.ObjectRef<IOException>,
                                        timeout: Long, variants: LinearLayout, index: Int, results: Ref.ObjectRef<StringBuilder>, row: LinearLayout,
                                        timedOut: Ref.BooleanRef, scout: Ref.ObjectRef<PlaybackPreparationSession>,
                                        watchdog: Ref.ObjectRef<PlaybackPreparationSession>, completed: BooleanArray,
                                        seeds: Array<TvDiscoveryPolicy.Seed>, sourceLists: Array<List<DiscoveredSource>>, rows: List<LinearLayout>,
                                        stopSearch: Ref.BooleanRef, sawExpectedOutcome: Ref.BooleanRef, stopWhenFound: Ref.BooleanRef,
                                        accepted: Ref.ObjectRef<List<DiscoveredSource>>, allAccepted: Ref.ObjectRef<List<DiscoveredSource>>,
                                        requestScope: TvRequestScope, uiScope: TvRequestScope, tokens: List<TvRequestScope>, exc: Exception): Any? {
            // Failures that arrive after the search has settled, or after its scope ended, are
            // ignored.
            if (requestScope.isCancelled || complete.element) return null
            completed[index] = true
            // An IOException is kept as it is, and any other failure is wrapped with its display
            // text.
            discoveryError.element = exc as? IOException ?: IOException(ui.failureText(exc), exc)
            val failure = exc as? ApiFailure
            if (SourceSelectionPolicy.failureDisposition(failure?.status, failure?.code) == AutoSourceFailure.STOP) stopSearch.element = true
            // A cancelled request counts as a timeout only when a time limit was set.
            if (exc is TvRequestCancelledException && timeout > 0) timedOut.element = true
            results.element?.append("${seeds.getOrNull(index)?.title.orEmpty()}: ${ui.failureText(exc)}\n")
            // The search settles once every seed has answered or a stopping failure was seen.
            if (!stopSearch.element && !completed.all { it }) return null
            // Settling cancels the scout, the watchdog and every seed token, so no other reply
            // acts after this.
            complete.element = true
            scout.element?.cancel()
            watchdog.element?.cancel()
            tokens.forEach { it.cancel() }
            // Sources are taken from the first non-empty of: all accepted, accepted, then every
            // seed's list.
            val sources = allAccepted.element.orEmpty().ifEmpty { accepted.element.orEmpty() }.ifEmpty { sourceLists.flatMap { it } }
            rows.forEach { it.visibility = View.VISIBLE }
            // With no sources, the timeout message or the failure is shown. With sources but no
            // rows built, only their count is shown.
            if (sources.isEmpty()) {
                inner.addView(ui.label(if (timedOut.element) "Finding sources took too long. Try again." else ui.failureText(exc), 14f, Color.WHITE))
            } else if (variants.childCount == 0) {
                row.addView(ui.label("${sources.size} sources found.", 14f, ui.muted))
            }
            return null
        }
    }

    /**
     * For example, season 2 from offset 25 with limit 25 sends id, season=2, offset=25, limit=25
     * and the language, which defaults to the device's.
     */
    internal fun seasonPage(titleId: String, season: Int, offset: Int, limit: Int, language: String = this.language): CatalogPage =
        CatalogPage.from(activity.api("/api/tv/title", null, mapOf("id" to titleId, "season" to season.toString(),
            "offset" to offset.toString(), "limit" to limit.toString(), "language" to language)))

    internal fun episodeRow(title: CatalogTitle, episode: CatalogEpisode, capabilities: PlaybackCapabilities, next: LinearLayout): LinearLayout {
        // An episode counts as aired when it has no date or its date is not after
        // TvEpisodeLookup.utcToday().
        val aired = episode.releaseDate == null || episode.releaseDate <= TvEpisodeLookup.utcToday()
        // An unaired episode shows its date, for example "E3  Title  ·  Coming <date>", and gets
        // no Sources button.
        val text = "E${episode.number}  ${episode.title}" + if (aired) "" else "  ·  Coming ${episode.releaseDate}"
        val row = LinearLayout(activity).apply { tag = "episode-row:${episode.id}" }
        // The tag "episode:<id>" is what the season focus code looks up.
        row.addView(button(text) { activity.playTitle(title, episode, row) }.also { it.tag = "episode:${episode.id}" })
        if (aired) row.addView(button("Sources") { showSources(title, episode) }.also { it.tag = "sources:${episode.id}" })
        return row
    }

    // Sources: discovery for the title's seeds, the list sorted by a TvSourceSort picker, and a
    // chosen source prepared and resolved; a failing source falls to the next one.
    fun showSources(title: CatalogTitle, episode: CatalogEpisode?, sort: TvSourceSort = TvSourceSort.BEST) {
        val scope = screen("Sources")
        contents.addView(label("Sources for " + listOfNotNull(title.title, episode?.let { "S${it.season} E${it.number}" }).joinToString(" · "), 22f, Color.WHITE))
        val stages = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val variants = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Choosing a sort rebuilds the whole Sources screen, which starts discovery again.
        contents.addView(button("Sort: ${sort.label}") {
            dialog("Sort sources", TvSourceSort.entries.map { it.label }) { showSources(title, episode, TvSourceSort.entries[it]) }
        }.also { it.tag = "source-sort"; it.requestFocus() })
        contents.addView(stages)
        contents.addView(variants)
        val status = label("Finding sources…", 14f, muted).also(stages::addView)
        val seeds = arrayOf(TvDiscoveryPolicy.Seed(title.id, title.title))
        // One source list per seed, all starting empty, so a reply can be merged with the others.
        val sourceLists = Array(seeds.size) { emptyList<DiscoveredSource>() }
        val found = Ref.ObjectRef<List<DiscoveredSource>>().apply { element = emptyList() }
        val stop = Ref.BooleanRef()
        val expected = Ref.BooleanRef()
        val notes = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        // Each seed has its own scope. screen() does not cancel these, so the done callback also
        // checks the screen scope.
        val tokens = seeds.map { TvRequestScope() }
        val runtime = episode?.runtime?.takeIf { it > 0 } ?: title.runtime
        val video = episode ?: movieVideo(title)
        seeds.forEachIndexed { index, seed ->
            val failed = OpenPlayerOnSeedFailedCallback(sourceLists, index, stop, expected, Ref.BooleanRef(), seeds, found, Ref.ObjectRef(), this,
                listOf(variants), scope, uiScope, tokens, notes, SourceSelectionPolicy.AUTO_WINDOW_MS, stages, index)
            load(tokens[index], { discover(seed, title, episode) }, { list ->
                if (scope.isCancelled) return@load null
                sourceLists[index] = list
                // All seeds' lists are merged, and only the first source with a given id is kept.
                found.element = sourceLists.flatMap { it }.distinctBy { it.id }
                val sorted = TvSourcePresentation.sorted(found.element, sort, activity.capabilities)
                status.text = if (sorted.isEmpty()) "No sources found." else "${sorted.size} sources · ${sort.label}"
                // The list is rebuilt each time a seed answers, in the order chosen by the current
                // sort.
                variants.removeAllViews()
                sorted.forEachIndexed { position, source ->
                    val row = button(TvSourcePresentation.heading(source) + "\n" + TvSourcePresentation.details(source, runtime)) {}
                    // The source is stored as the row's tag, which openPlayerOnSourceFailed uses
                    // to find the next rows.
                    row.tag = source
                    row.setOnClickListener {
                        // Each click makes a new scope for its preparation, separate from the
                        // screen's scope.
                        val tvScope = TvRequestScope()
                        row.text = TvSourcePresentation.heading(source) + "\nPreparing…"
                        load(tvScope, { resolveSource(source, title, episode, tvScope) },
                            { json -> activity.play(ReadyPlayback.from(json).withCatalogPresentation(title, episode)) },
                            OpenPlayerOnSourceFailedCallback(this, row, tvScope, position, sorted.size, activity.recoveryFor(title), variants, source, stages, title, video))
                    }
                    variants.addView(row)
                }
            }, failed)
        }
    }

    private fun discover(seed: TvDiscoveryPolicy.Seed, title: CatalogTitle, episode: CatalogEpisode?): List<DiscoveredSource> {
        // A movie sends kind "movie". An episode sends kind "episode" plus its season and episode
        // numbers.
        val body = JSONObject().put("titleId", seed.id).put("kind", if (episode == null) "movie" else "episode")
        episode?.let { body.put("seasonNumber", it.season).put("episodeNumber", it.number) }
        return activity.api("/api/tv/discover", body, emptyMap()).optJSONArray("sources").objects().map(DiscoveredSource::from)
    }

    /** Prepares a discovered source, rechecking while it is "preparing", then resolves it. */
    private fun resolveSource(source: DiscoveredSource, title: CatalogTitle, episode: CatalogEpisode?, scope: TvRequestScope,
                              session: PlaybackPreparationSession = PlaybackPreparationSession({ path, body -> activity.api(path, body, emptyMap()) })): JSONObject {
        // While preparing, cancelling the scope cancels the session. The registration is closed
        // once prepare returns.
        scope.register { session.cancel() }.use {
            // A preparation that does not finish is reported as a 409 failure with code
            // "source_preparing".
            if (!session.prepare(source.id)) throw ApiFailure(409, "source_preparing")
        }
        val media = JSONObject().put("titleId", title.id).put("type", title.type)
        episode?.let { media.put("seasonNumber", it.season).put("episodeNumber", it.number) }
        return activity.api("/api/tv/discovery/resolve", JSONObject().put("sourceId", source.id).put("media", media), emptyMap())
    }

    /**
     * Automatic choice when nothing owned fits, or the owned file's language may be bettered: the discovered sources in automaticSources' order,
     * tried through an AutomaticChoicePool until one resolves; SKIP_PROVIDER drops a provider, STOP
     * ends the attempts.
     */
    internal fun automaticPlay(title: CatalogTitle, episode: CatalogEpisode?, capabilities: PlaybackCapabilities, row: LinearLayout,
                               owned: LibraryFile? = null, preferDubbed: Boolean = false) {
        // A title and episode with no progress media key do nothing.
        val mediaKey = TvProgressMediaKey.of(title.id, title.type, episode?.season, episode?.number) ?: return
        val scope = requestScope
        // An existing status line in the row, found by its "status" tag, is reused instead of
        // adding a second one.
        val status = (row.findViewWithTag<TextView>("status") ?: label("", 16f, Color.WHITE).also { it.tag = "status"; row.addView(it) })
        status.text = "Finding a source…"
        val seeds = arrayOf(TvDiscoveryPolicy.Seed(title.id, title.title))
        val sourceLists = Array(seeds.size) { emptyList<DiscoveredSource>() }
        val completed = BooleanArray(seeds.size)
        val complete = Ref.BooleanRef()
        val timedOut = Ref.BooleanRef()
        val scout = Ref.ObjectRef<PlaybackPreparationSession>()
        val watchdog = Ref.ObjectRef<PlaybackPreparationSession>()
        val results = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val accepted = Ref.ObjectRef<List<DiscoveredSource>>().apply { element = emptyList() }
        val tokens = seeds.map { TvRequestScope() }
        val runtime = episode?.runtime?.takeIf { it > 0 } ?: title.runtime
        // The bandwidth budgets are read once here and later passed to automaticSources.
        val budgets = TvNetworkBandwidth.budgets(activity)
        // The watchdog ends the search once the automatic window has passed.
        activity.main.postDelayed({
            // If the search has not settled by then, it is marked as timed out and any preparation
            // in progress is cancelled.
            if (!complete.element) { timedOut.element = true; watchdog.element?.cancel(); scout.element?.cancel() }
        }, SourceSelectionPolicy.AUTO_WINDOW_MS)
        seeds.forEachIndexed { index, seed ->
            val failed = OpenPlayerOnDiscoveryFailedCallback(complete, row, this, Ref.ObjectRef(), SourceSelectionPolicy.AUTO_WINDOW_MS, row, index, results, row,
                timedOut, scout, watchdog, completed, seeds, sourceLists, emptyList(), Ref.BooleanRef(), Ref.BooleanRef(), Ref.BooleanRef(),
                accepted, accepted, scope, uiScope, tokens)
            // Each seed's discovery runs in its own token scope, and its failure goes to the
            // shared failure handler.
            load(tokens[index], { discover(seed, title, episode) }, { list ->
                sourceLists[index] = list
                completed[index] = true
                // Nothing is chosen until every seed has answered.
                if (!completed.all { it }) return@load null
                complete.element = true
                val found = sourceLists.flatMap { it }
                // An owned file stays the choice unless a discovered source has a better language score.
                if (owned != null && !SourceSelectionPolicy.discoverForLanguage(owned.languageScore, preferDubbed, found.map { it.languageScore })) {
                    // The owned file is resolved directly when no discovered source beats its
                    // language score.
                    return@load activity.resolve(title, episode, owned, row)
                }
                val choices = SourceSelectionPolicy.automaticSources(found, emptySet(), capabilities, runtime, budgets)
                accepted.element = choices
                // The pool stops after MAX_DISCOVERED_ATTEMPTS and can skip sources by their
                // provider.
                val pool = AutomaticChoicePool(choices, SourceSelectionPolicy.MAX_DISCOVERED_ATTEMPTS, DiscoveredSource::provider)
                attempt(title, episode, TvAutomaticPlaybackSession(mediaKey), pool, mutableSetOf(), status, capabilities, scout, watchdog, timedOut)
            }, failed)
        }
    }

    private fun attempt(title: CatalogTitle, episode: CatalogEpisode?, session: TvAutomaticPlaybackSession, pool: AutomaticChoicePool<DiscoveredSource>,
                        excluded: MutableSet<String>, status: TextView, capabilities: PlaybackCapabilities,
                        scout: Ref.ObjectRef<PlaybackPreparationSession>, watchdog: Ref.ObjectRef<PlaybackPreparationSession>, timedOut: Ref.BooleanRef) {
        var source = pool.take(excluded)
        // Sources the session declines are skipped until one is accepted or the pool is empty.
        while (source != null && !session.takeDiscovered(source)) source = pool.take(excluded)
        // An empty pool or a timeout ends the attempts with a message pointing to Sources.
        if (source == null || timedOut.element) {
            status.text = if (timedOut.element) "Finding a source took too long." else "No source could be played. Choose one from Sources."
            return
        }
        // The number of sources taken from the pool so far, minus one; it is used in the failure
        // notes.
        val index = pool.attempts - 1
        val scope = TvRequestScope()
        val preparation = PlaybackPreparationSession({ path, body -> activity.api(path, body, emptyMap()) })
        // Both holders point at this preparation, so the watchdog timer can cancel it.
        scout.element = preparation
        watchdog.element = preparation
        status.text = "Trying ${TvSourcePresentation.heading(source)}…"
        // The recovery session's owner scope uses the connection's credential, or "none" when
        // there is none.
        val tvSession = TvPlaybackRecoverySession(session.mediaKey, TvProgressJournal.ownerScope(activity.server, activity.connection?.credential ?: "none"), true)
        val isLast = Ref.BooleanRef()
        val prefetchError = Ref.ObjectRef<IOException>()
        val notes = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val chosen = source
        load(scope, { resolveSource(chosen, title, episode, scope, preparation) },
            OpenPlayerOnPrefetchedCallback(isLast, prefetchError, capabilities, index, mapOf(title to title.poster), notes, pool.attempts, this, tvSession).let { opened ->
                { json: JSONObject ->
                    opened(json)
                    // A reply that failed to parse marks this source failed and moves on to the
                    // next one.
                    if (prefetchError.element != null) { session.markFailed(chosen.id); attempt(title, episode, session, pool, excluded, status, capabilities, scout, watchdog, timedOut) }
                    null
                }
            }) { error ->
            val failure = error as? ApiFailure
            // STOP shows the error and ends the attempts. SKIP_PROVIDER excludes this provider
            // before retrying, and NEXT_SOURCE simply retries with the next source.
            when (SourceSelectionPolicy.failureDisposition(failure?.status, failure?.code)) {
                AutoSourceFailure.STOP -> status.text = failureText(error)
                AutoSourceFailure.SKIP_PROVIDER -> { excluded += chosen.provider; attempt(title, episode, session, pool, excluded, status, capabilities, scout, watchdog, timedOut) }
                AutoSourceFailure.NEXT_SOURCE -> attempt(title, episode, session, pool, excluded, status, capabilities, scout, watchdog, timedOut)
            }
        }
    }
}
