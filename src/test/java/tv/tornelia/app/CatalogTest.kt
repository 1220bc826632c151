/*
 * Drives the TV app under Robolectric through Home, the See-all grid, the Movies sort and year
 * pickers and Search, and checks the sort, year and header-edge rules directly. Its top-level
 * helpers are also used by the other screen tests. They find views by tag or text on the window's
 * decor view, follow each click with settle(300), and poll the screen with until for up to 15 s.
 * Screens are compared as text, line by line, and each line carries a two-character focus mark
 * such as "> ", which after strips off. Every test resets StandIn first and closes its host last.
 */
package tv.tornelia.app

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.tornelia.app.TvHeaderNavigation.Direction.LEFT
import tv.tornelia.app.TvHeaderNavigation.Direction.RIGHT
import tv.tornelia.app.TvHeaderNavigation.Position.SEARCH
import tv.tornelia.app.TvHeaderNavigation.Position.SETTINGS
import tv.tornelia.standin.ArchiveSigningPackageManager
import tv.tornelia.standin.Host
import tv.tornelia.standin.StandIn

/** Starts at Home and puts off the update offer that the idle app shows. */
internal fun startHome(): Host = Host().also { it.waitFor("is ready."); it.key("BACK"); it.waitFor("For you from Trakt") }

/**
 * Flattens the hierarchy depth-first: the view itself comes first, then each child's subtree in
 * child order, and a view that is not a group gives just itself.
 */
internal fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/**
 * Searches only under the window's decor view, and on a miss fails with the whole screen text so
 * the failure shows what was displayed.
 */
internal fun <T : View> Host.view(tag: Any): T = activity.window.decorView.findViewWithTag<T>(tag) ?: throw AssertionError("No $tag:\n${screenText()}")

/**
 * The 300 ms settle lets the work the click posts run before the next step reads the screen.
 */
internal fun Host.click(tag: Any) { view<View>(tag).performClick(); settle(300) }

/**
 * Clicks the first view that matches name under the View.FIND_VIEWS_WITH_TEXT rule; with no match,
 * first() throws NoSuchElementException rather than an AssertionError.
 */
internal fun Host.header(name: String) {
    ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, name, View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
    settle(300)
}

/**
 * Polls check between 100 ms settles until it holds, timed on the wall clock, and after 15 s fails
 * with what and the screen text.
 */
internal fun Host.until(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!check()) { if (System.currentTimeMillis() > end) throw AssertionError("$what:\n${screenText()}"); settle(100) }
}

/** A title's year as the stand-in dates it (its new titles are dated relative to today). */
internal fun Host.year(id: String) = CatalogPage.from(activity.api("/api/tv/title", null, mapOf("id" to id))).items.single().year

/** The lines after [heading], without their focus marks. */
internal fun String.after(heading: String) = lines().dropWhile { heading !in it }.drop(1).map { it.drop(2) }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.QUALIFIERS, shadows = [ArchiveSigningPackageManager::class])
class CatalogTest {
    @Before
    fun reset() = StandIn.reset()

    /**
     * Counts only ImageViews whose direct parent has a tag starting with "title:", which is how
     * poster cards are told apart from other images.
     */
    private fun View.posters() = tree().filterIsInstance<ImageView>().filter { (it.parent as View).tag.toString().startsWith("title:") }

    @Test
    fun homeShowsEveryShelfWithPostersTheFocusedHeroAndSeeAllPages() {
        val host = startHome()
        val home = host.screenText()
        (TvHomeShelfPolicy.shelves.map { it.label } + TvHomeCategoryPolicy.choices.map { it.label } + "For you from Trakt").forEach { assertTrue(it, it in home) }
        // Each shelf's row is looked up by its rowKey tag, so a missing shelf fails here with the
        // screen text.
        val rows = TvHomeShelfPolicy.shelves.map { host.view<View>(it.rowKey) }
        // Posters load asynchronously, so this waits until every shelf has at least one poster and
        // no poster is missing its drawable.
        host.until("posters missing") { rows.all { row -> row.posters().isNotEmpty() && row.posters().all { it.drawable != null } } }
        // Down, then right, moves focus so that the hero shows Pancake Patrol; its year comes from
        // year() because the title is not given a fixed year.
        host.key("DPAD_DOWN")
        host.key("DPAD_RIGHT")
        assertTrue(host.screenText(), "  Pancake Patrol\n${host.year("tmdb-movie-1003")}  ·  ★ 6.9  ·  Animation, Family, Comedy" in host.screenText())

        // Trending movies' grid: 24 of the stand-in's 25 movies, posters from the cache too, then page 2.
        host.click("home:see-all:trending-movies")
        // waitFor returns the screen text once the label appears, so grid holds page 1 as it is
        // shown.
        val grid = host.waitFor("Next page")
        assertEquals(listOf("The Lantern Thief", "Pancake Patrol"), grid.after("Page 1").take(2))
        val cards = host.activity.catalog!!.contents
        // Page 1 holds 24 cards, so the check waits for exactly 24 posters, each with its image
        // loaded.
        host.until("grid posters missing") { cards.posters().size == 24 && cards.posters().all { it.drawable != null } }
        host.click("next-page")
        // With 25 movies at 24 per page, page 2 holds one title and offers only "Previous page".
        assertEquals(listOf("Kettle Hill Ghosts", "Previous page"), host.waitFor("Page 2").after("Page 2"))
        host.close()
    }

    @Test
    fun moviesWithASortAndAYearListTheMatchingTitlesInThatOrder() {
        val host = startHome()
        host.header("Movies")
        assertEquals("The Lantern Thief", host.waitFor("Next page").after("Page 1").first())
        // Opens the picker with the given tag, moves down index rows from its top and confirms;
        // index comes from the same choices list, so the picker's row order must match that list.
        fun pick(tag: String, index: Int) {
            host.click(tag)
            repeat(index) { host.key("DPAD_DOWN") }
            host.key("DPAD_CENTER")
        }
        pick("sort", TvCatalogSorts.choices.indexOf("title"))
        // choices begins with a null entry, so the index for 2014 already counts that first row.
        pick("year", TvCatalogYears().choices().indexOf(2014))
        val screen = host.waitFor("Year: 2014")
        assertTrue(screen, "Sort: Title A-Z" in screen)
        assertEquals(listOf("Circus of Small Hours", "Uncle Bram's Big Move"), host.waitFor("Page 1").after("Page 1"))
        host.close()
    }

    @Test
    fun searchListsTheMatchingTitlesAndAnEmptySearchAsksForText() {
        val host = startHome()
        host.header("Search")
        host.key("text:harbor")
        host.key("ENTER")
        assertEquals(listOf("Harbor Lights", "Deadline at Dawn Harbor"), host.waitFor("Results for “harbor”").after("Results for"))
        (host.activity.currentFocus as EditText).setText("")
        host.key("ENTER")
        // The prompt sits right under the focused search field, the line marked with "> ".
        assertEquals(listOf("Type a title to search."), host.screenText().after("> [Search movies and shows]"))
        host.close()
    }

    @Test
    fun browsePickersAndTheHeaderEdgeKeepTheirRules() {
        val sorts = TvCatalogSorts()
        // Both combinations must be refused; because || stops at the first true result, accepting
        // either one fails the assertion.
        assertFalse(sorts.select("Anime", "title") || sorts.select("Movies", "oldest"))
        assertTrue(sorts.select("TV Shows", "recent"))
        // label without a sort names the sort just selected for TV Shows, while an explicit
        // "recent" gives the Movies wording of the same sort.
        assertEquals("Series debut ↓" to "Release date ↓", sorts.label("TV Shows") to sorts.label("Movies", "recent"))
        val query = mutableMapOf("collection" to "trending", "year" to "1999")
        // Worked case: collection "trending" becomes "popular", sort "recent" is added, and the
        // year already in the map is kept.
        sorts.applyTo("TV Shows", query)
        assertEquals(mapOf("collection" to "popular", "sort" to "recent", "year" to "1999"), query)
        // Pages run from 1 to 100. previous(1) and previous(101) give null, and next gives null at
        // page 100 or when the flag says there is nothing more.
        assertEquals(listOf(null, 1, null), listOf(TvCatalogSorts.previous(1), TvCatalogSorts.previous(2), TvCatalogSorts.previous(101)))
        assertEquals(listOf(2, null, null), listOf(TvCatalogSorts.next(1, true), TvCatalogSorts.next(1, false), TvCatalogSorts.next(100, true)))

        // The clock is fixed at 2026, so the choices are null, then 2027 down to 1888, and select
        // refuses years outside those bounds.
        val years = TvCatalogYears { 2026 }
        assertEquals(listOf(null, 2027, 2026), years.choices().take(3))
        assertEquals(1888, years.choices().last())
        assertFalse(years.select("Movies", 2028) || years.select("Movies", 1887) || years.select("Anime", 2000))
        assertTrue(years.select("Movies", 2026))
        years.applyTo("Movies", query)
        assertEquals("2026", query["year"])
        // A category without years removes the key instead of keeping the old "2026".
        years.applyTo("Anime", query)
        assertNull(query["year"])
        // A clock far past the range is capped, so the first year offered is 2100.
        assertEquals(2100, TvCatalogYears { Int.MAX_VALUE }.choices()[1])

        // Search and Settings: one press moves once, its repeats are eaten, a refused move stays unhandled.
        val boundary = TvHeaderNavigation.Boundary()
        val moves = mutableListOf<TvHeaderNavigation.Position>()
        // RIGHT from SEARCH calls the move once, with SETTINGS; the two RIGHT calls after it
        // report handled without calling the move again.
        assertTrue(boundary.handle(RIGHT, true, true, SEARCH) { moves += it; true })
        assertTrue(boundary.handle(RIGHT, true, false, SETTINGS) { moves += it; true })
        assertTrue(boundary.handle(RIGHT, false, false, SETTINGS) { true })
        // When the move returns false, handle returns false too, and the following LEFT call with
        // both flags false is also unhandled.
        assertFalse(boundary.handle(LEFT, true, true, SETTINGS) { false })
        assertFalse(boundary.handle(LEFT, false, false, SETTINGS) { true })
        // Nothing lies left of SEARCH, so handle gives false without calling the move.
        assertFalse(boundary.handle(LEFT, true, true, SEARCH) { moves += it; true })
        assertEquals(listOf(SETTINGS), moves)
        assertTrue(boundary.handle(LEFT, true, true, SETTINGS) { moves += it; true })
        assertEquals(listOf(SETTINGS, SEARCH), moves)
    }
}
