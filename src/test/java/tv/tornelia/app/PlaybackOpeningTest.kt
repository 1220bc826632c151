/*
 * Checks what Play does. An unpaid account gets the subscription message and no player, while a
 * paid one gets the resolved file URL in the player. A chosen source that fails falls to the next
 * one, the automatic choice skips sources whose resolve fails, and a journalled position offers a
 * resume. Titles are fetched through the activity's api and shown with showDetail directly, and
 * played polls until the player has a media item.
 */
package tv.tornelia.app

import android.view.View
import android.widget.LinearLayout
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.json.JSONObject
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
class PlaybackOpeningTest {
    @Before
    fun reset() {
        StandIn.reset()
        // No newer release, so the idle update offer doesn't cover the screen.
        StandIn.updateRelease.put("versionCode", BuildConfig.VERSION_CODE)
    }

    private fun Host.title(id: String) = CatalogPage.from(activity.api("/api/tv/title", null, mapOf("id" to id))).items.single()

    /**
     * Shows the detail without going through Home, and waits for its cast line before returning
     * the title.
     */
    private fun Host.detail(id: String) = title(id).also { activity.catalog!!.showDetail(it); waitFor("Cast:") }

    private fun Host.click(tag: Any) = activity.window.decorView.findViewWithTag<View>(tag).performClick().also { settle(300) }

    /** Waits for the player to open and returns the URL it plays. */
    private fun Host.played(): String {
        val end = System.currentTimeMillis() + 20_000
        // Fails through assertTrue once 20 s pass on the wall clock without a media item.
        while (activity.player?.currentMediaItem == null) { assertTrue(screenText(), System.currentTimeMillis() < end); settle(100) }
        // The URL comes from the local configuration of the current media item.
        return activity.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    }

    @Test
    fun unpaidPlayShowsTheSubscriptionMessage() {
        val host = Host()
        host.detail("tmdb-movie-1001")
        host.click("play")
        host.waitFor("A TorneLia subscription is required. Open Plans & billing at https://beta.media-server.example/pricing, then try again.")
        // No player is created when the subscription message is shown.
        assertNull(host.activity.player)
        host.close()
    }

    @Test
    fun anOwnedFileIsResolvedAndHandedToThePlayer() {
        StandIn.markPaid()
        val host = Host()
        host.detail("tmdb-movie-1001")
        host.click("play")
        assertEquals("https://beta.media-server.example/media/The.Lantern.Thief.2026.1080p.WEB-DL.x264.mp4", host.played())
        // The activity switches to the player screen and shows the title there.
        assertEquals(MainActivity.Screen.PLAYER, host.activity.screen)
        host.waitFor("The Lantern Thief")
        host.close()
    }

    @Test
    fun aChosenSourceIsPreparedAndResolvedAndAFailingOneFallsToTheNext() {
        StandIn.markPaid()
        val host = Host()
        host.activity.catalog!!.showSources(host.title("tmdb-movie-1002"), null)
        host.waitFor("4 sources")
        // The best match, Real-Debrid's BluRay, fails; the list moves on to the TorBox WEB-DL.
        val first = (host.activity.catalog!!.contents.getChildAt(3) as LinearLayout).getChildAt(0)
        assertEquals("rd-orbit-1080", (first.tag as DiscoveredSource).id)
        first.performClick()
        // Only the end of the URL is checked, so the host of the fallback file is not pinned down
        // here.
        assertTrue(host.played().endsWith("/media/Orbit.of.Quiet.Stars.2025.1080p.WEB-DL.x264-NTG.mp4"))
        host.close()
    }

    @Test
    fun automaticChoiceSkipsAProviderThatRefusesAndTakesTheNextSource() {
        StandIn.markPaid()
        // Each listed source id fails its resolve with the given error code.
        StandIn.sourceFailures["tb-lantern-1080"] = "provider_rate_limit"
        StandIn.sourceFailures["rd-lantern-720"] = "source_unavailable"
        val host = Host()
        val title = host.detail("tmdb-movie-1001")
        val ui = host.activity.catalog!!
        // automaticPlay works through the ranked sources by itself; the played URL has to be a
        // third file, from neither failing source.
        ui.automaticPlay(title, null, host.activity.capabilities, ui.contents)
        // TorBox's 720p comes next in the rotation but its provider was skipped.
        assertEquals("https://api.real-debrid.com/media/The.Lantern.Thief.2026.1080p.WEB-DL.x264-FLUX.mp4", host.played())
        host.close()
    }

    @Test
    fun aCheckpointTheServerRefusesAsksForTheSavedPositionAndResumesThere() {
        StandIn.markPaid()
        val host = Host()
        val file = LibraryFile.from(host.activity.api("/api/tv/candidates", JSONObject().put("titleId", "tmdb-movie-1001").put("kind", "movie"), emptyMap())
            .getJSONArray("items").getJSONObject(0))
        // The checkpoint is sequence 3, at 30,000 of 60,000 ms under a fresh session, for the file
        // the candidates call lists first.
        assertTrue(host.activity.journal!!.put(PendingTvProgress(file.id, "tmdb-movie-1001:movie", UUID.randomUUID().toString(), 3, 30_000, 60_000, false)))
        host.detail("tmdb-movie-1001")
        host.click("play")
        // 30,000 ms shows as 0:30, and the resume option has focus.
        host.waitFor("> Resume at 0:30 (this device)")
        host.key("DPAD_CENTER")
        host.played()
        val position = host.activity.player!!.currentPosition
        // Playback may run on after the seek, so the position can be anywhere from 30 to 40 s.
        assertTrue("at $position", position in 30_000L..40_000L)
        host.close()
    }
}
