/*
 * Opens title details under Robolectric. It checks a movie's facts and backdrop, the My List
 * toggle, season loading with retry and paging, and the series Play label after progress is
 * reported. Two tests drive the state classes directly: TvWatchlistState's tokens for reads,
 * writes and page reads, and TvSeasonSelection's tickets together with TvMetadataCache's
 * time-to-live. The screen tests use the helpers defined in CatalogTest, start at Home and close
 * the host at the end.
 */
package tv.tornelia.app

import android.widget.ImageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.tornelia.standin.ArchiveSigningPackageManager
import tv.tornelia.standin.Host
import tv.tornelia.standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.QUALIFIERS, shadows = [ArchiveSigningPackageManager::class])
class DetailTest {
    @Before
    fun reset() = StandIn.reset()

    @Test
    fun aMoviesDetailShowsItsFactsAndBackdropWithFocusOnPlay() {
        val host = startHome()
        host.click("title:tmdb-movie-1001")
        host.waitFor("Cast: Marisol Venn, Teodor Lasko, Anika Brandt")
        val screen = host.waitFor("+ My List")
        // Only the year in the facts line is not fixed, so it comes from year(); unfocused lines
        // carry a two-space mark.
        assertTrue(screen, "  The Lantern Thief\n  Every light hides a shadow.\n  ${host.year("tmdb-movie-1001")}  ·  PG-13  ·  118 min  ·  ★ 7.4  ·  Crime, Thriller\n" +
            "  A retired locksmith is pulled into one last job when a museum's antique lantern collection vanishes overnight." in screen)
        // Focus starts on Play, with Sources and My List below it.
        assertTrue(screen, "> Play\n  Sources\n  + My List" in screen)
        val hero = host.activity.catalog!!.contents.tree().filterIsInstance<HeroFrame>().single()
        // The backdrop is the hero's first child and loads asynchronously.
        host.until("no backdrop") { (hero.getChildAt(0) as ImageView).drawable != null }
        host.close()
    }

    @Test
    fun myListToggledOnADetailShowsOnTheMyListPageAndOffRemovesIt() {
        val host = startHome()
        host.click("title:tmdb-movie-1001")
        host.waitFor("+ My List")
        host.click("watchlist")
        host.waitFor("✓ In My List")
        host.header("My List")
        // A newly saved title is listed ahead of the two already on the list.
        assertEquals(listOf("The Lantern Thief", "Harbor Lights", "Deadline at Dawn Harbor"), host.waitFor("Page 1").after("Page 1"))
        host.click("title:tmdb-movie-1001")
        host.waitFor("✓ In My List")
        host.click("watchlist")
        host.waitFor("+ My List")
        host.header("My List")
        // Turning it off drops only that title, and the other two keep their order.
        assertEquals(listOf("Harbor Lights", "Deadline at Dawn Harbor"), host.waitFor("Page 1").after("Page 1"))
        host.close()
    }

    @Test
    fun seasonsShowTheirEpisodesAFailedSeasonRetriesAndALongSeasonPages() {
        // Season 2 of this show is set to fail, so its first load shows the retry row.
        StandIn.failingSeasons += "tmdb-tv-2001:2"
        val host = startHome()
        host.click("title:tmdb-tv-2001")
        assertTrue("  E8  High Water" in host.waitFor("Season 3"))
        host.click("season:3")
        // Episode 8 of season 3 is dated 2099, so it is listed as coming and, as the next line
        // checks, has no sources button.
        assertTrue("  E8  Episode 8  ·  Coming 2099-01-29" in host.waitFor("E1  Return to Port"))
        assertNull(host.activity.window.decorView.findViewWithTag("sources:tmdb-tv-2001-s3-e8"))
        host.click("season:2")
        host.waitFor("Couldn't load this season. Select to retry.")
        // Selecting the retry row loads the season again, and the error line is gone.
        host.click("season-retry")
        assertFalse(host.waitFor("E8  Episode 8").contains("Couldn't"))

        host.header("Home")
        host.waitFor("Pixel Pals")
        host.click("title:tmdb-tv-2002")
        host.waitFor("Season 2")
        host.click("season:2")
        host.waitFor("E25  Episode 25")
        // Focus is placed on the button first, so the test can check where loading moves it.
        host.view<android.view.View>("more-episodes").requestFocus()
        // The episode list grows from 25 to 50 and then to the final 60, after which the button is
        // gone.
        host.click("more-episodes")
        host.waitFor("E50  Episode 50")
        // Focus leaves "More episodes", pushed below the new rows, for the first new episode.
        assertEquals("episode:tmdb-tv-2002-s2-e26", host.activity.currentFocus?.tag)
        host.click("more-episodes")
        assertFalse(host.waitFor("E60  Episode 60").contains("More episodes"))
        host.close()
    }

    @Test
    fun theSeriesButtonNamesTheFirstEpisodeThenTheOneAfterTheLastWatched() {
        val host = startHome()
        host.click("title:tmdb-tv-2001")
        assertTrue("> Play S1 E1: Low Tide" in host.waitFor("Play S1 E1: Low Tide"))
        // The label is read before StandIn.markPaid and before any progress is reported, so it
        // shows the first episode.
        StandIn.markPaid()
        // Resolving the file gives the session that the progress report has to carry.
        val ready = ReadyPlayback.from(host.activity.api("/api/tv/resolve", JSONObject().put("itemId", "standin:tb-file:7203"), emptyMap()))
        // 2600 of 2700 s with completed true marks the file as watched, after which the button
        // names S1 E4.
        host.activity.api("/api/tv/progress", JSONObject().put("sessionId", ready.sessionId).put("sequence", 1)
            .put("positionSeconds", 2600).put("durationSeconds", 2700).put("completed", true), emptyMap())
        host.header("Home")
        host.waitFor("Harbor Lights")
        host.click("title:tmdb-tv-2001")
        host.waitFor("Play next S1 E4: Pilot Boat")
        host.close()
    }

    @Test
    fun watchlistFailuresAreRepairedByAReadAndStalePagesAreRefused() {
        val state = TvWatchlistState()
        val read = state.beginRead("a")!!
        // While a read of "a" is in flight, a second read and any write for it are both refused
        // with null.
        assertNull(state.beginRead("a") ?: state.beginMutation("a", true))
        state.completeRead(read, false)
        val page = state.beginPageRead()
        val write = state.beginMutation("a", true)!!
        // A page read begun before a write on a title it lists is refused once that write has
        // started.
        assertFalse(state.acceptPage(page, listOf("a", "b")))
        assertFalse(state.completeMutation(write, false))
        // A failed write marks its token failed and asks for a fresh read of "a"; until that read
        // runs, no new write can start.
        assertTrue(state.failed(write))
        assertTrue(state.membership("a").retryRead)
        assertNull(state.beginMutation("a", true))
        // The read shows the lost write did not land: the error stays, and a new write may follow.
        state.completeRead(state.beginRead("a")!!, false)
        assertEquals(TvWatchlistState.Membership(saved = false, error = true), state.membership("a"))
        // A page read begun after the repair is accepted, yet "a" keeps saved false while "b"
        // becomes saved.
        assertTrue(state.acceptPage(state.beginPageRead(), listOf("a", "b")))
        assertEquals(false to true, state.membership("a").saved to state.membership("b").saved)
        val again = state.beginMutation("a", true)!!
        // A successful write clears the error and leaves "a" saved.
        assertTrue(state.completeMutation(again, true))
        assertEquals(TvWatchlistState.Membership(saved = true), state.membership("a"))
    }

    @Test
    fun seasonTicketsSettleOnceAndTheCacheKeepsTitlesFreshForItsTtl() {
        val seasons = TvSeasonSelection()
        val one = seasons.select("t", 1)
        // Selecting the same season again returns the same ticket; selecting another season makes
        // the earlier ticket no longer ready.
        assertSame(one, seasons.select("t", 1))
        val two = seasons.select("t", 2)
        assertFalse(seasons.ready(one))
        // failed marks the ticket, and a later select of season 2 issues a new ticket that is
        // ready and can be activated.
        assertTrue(seasons.failed(two))
        assertFalse(seasons.ready(two))
        val retry = seasons.select("t", 2)
        assertNotSame(two, retry)
        assertTrue(seasons.ready(retry) && seasons.canActivate(retry))
        fun episode(id: String, number: Int = 1) = CatalogEpisode(id, number, 2, "", "", "", 0, null)
        fun valid(vararg episodes: CatalogEpisode) = TvSeasonSelection.validSeason("t", 2, CatalogSeason(2, "", episodes.size, episodes.toList()))
        // Two episodes whose ids carry the title and season are valid; refused here are an id from
        // season 1, a repeated id, and episode 0.
        assertTrue(valid(episode("t-s2-e1"), episode("t-s2-e2", 2)))
        assertFalse(valid(episode("t-s1-e1")) || valid(episode("t-s2-e1"), episode("t-s2-e1")) || valid(episode("t-s2-e0", 0)))

        var now = 1_000L
        // With a 100 ms ttl, "a" stored at 1000 is fresh at 1099 (age 99) and stale at 2000 (age
        // 1000); "b", stamped 2000, is not returned while the clock reads 1099.
        val cache = TvMetadataCache<String>(capacity = 2, ttlMs = 100) { now }
        cache["a"] = "A"
        cache.putAt("b", "B", 2_000)
        now = 1_099
        assertEquals("A" to null, cache["a"] to cache["b"])
        now = 2_000
        assertEquals(null to "B", cache["a"] to cache["b"])
        cache["c"] = "C"
        cache.invalidate("b")
        // After "c" joins the two-entry cache and "b" is invalidated, neither "a" nor "b" has a
        // timestamp.
        assertEquals(listOf(null, null, "C"), listOf(cache.timestamp("a"), cache.timestamp("b"), cache["c"]))
    }
}
