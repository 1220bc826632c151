/*
 * Drives MainActivity's player under Robolectric by building a Host, opening a resolved item
 * through the activity's own api call and play, then stepping the main looper and sending keys
 * while reading player state, screen text and private fields. The until helper polls a condition
 * with settle(50) between tries under a 30 s wall-clock limit, so every wait either passes or
 * fails with the current screen text. The final test needs no Host and checks the failure,
 * bandwidth, fallback, next-episode and preferences-cache rules directly.
 */
package tv.tornelia.app

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.Player
import java.io.IOException
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import tv.tornelia.standin.ArchiveSigningPackageManager
import tv.tornelia.standin.Host
import tv.tornelia.standin.StandIn

/**
 * Host.QUALIFIERS sets the device configuration and ArchiveSigningPackageManager is installed as a
 * shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.QUALIFIERS, shadows = [ArchiveSigningPackageManager::class])
class PlayerTest {
    /**
     * JUnit runs this before each test; markPaid comes after reset, so each test starts from the
     * reset StandIn state plus the paid mark.
     */
    @Before
    fun reset() {
        StandIn.reset()
        StandIn.markPaid()
    }

    /**
     * Posts a one-field JSON body to path, turns the reply into ReadyPlayback, lets the caller
     * adjust it through shown (unchanged by default), plays it and waits for STATE_READY, so
     * callers can read tracks and position as soon as it returns.
     */
    private fun Host.open(path: String, key: String, id: String, shown: (ReadyPlayback) -> ReadyPlayback = { it }) {
        activity.play(shown(ReadyPlayback.from(activity.api(path, JSONObject().put(key, id), emptyMap()))))
        until { activity.player?.playbackState == Player.STATE_READY }
    }

    /**
     * After 30 s of System.currentTimeMillis the assert fails and prints the screen text, so the
     * limit bounds real running time rather than the looper's clock.
     */
    private fun Host.until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) { assertTrue("timed out:\n${screenText()}", System.currentTimeMillis() < end); settle(50) }
    }

    /**
     * Reflection reaches private fields such as playing and nextResult; a renamed field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private fun Host.field(name: String): Any? = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /**
     * Builds a raw event with the caller's down time, the current time as event time and repeat
     * count 0, so DOWN and UP can be sent separately with looper time passing between them.
     */
    private fun Host.press(action: Int, down: Long, code: Int = KeyEvent.KEYCODE_DPAD_RIGHT) =
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0))

    /**
     * Null when no group or more than one group of that type is selected, or when the first format
     * has no language.
     */
    private fun language(engine: Player, type: Int) =
        engine.currentTracks.groups.singleOrNull { it.type == type && it.isSelected }?.getTrackFormat(0)?.language

    /**
     * The last recorded request whose first element contains /media/; the second element is
     * compared with the bearer header or null, and last throws if there is no such request.
     */
    private fun media() = StandIn.mediaRequests.last { "/media/" in it.first }

    @Test
    fun playerFetchesTheResolvedUrlWithTheTokenOnlyOnTheServersOrigin() {
        val host = Host()
        host.open("/api/tv/resolve", "itemId", "standin:tb-file:7101")
        assertTrue("  The Lantern Thief" in host.screenText().lines())
        // A URL on the server's origin carries the device credential, unlike the discovery source
        // opened below.
        assertEquals("beta.media-server.example/media/The.Lantern.Thief.2026.1080p.WEB-DL.x264.mp4" to "Bearer ${StandIn.CREDENTIAL}", media())
        // DPAD_CENTER pauses, which is why playWhenReady is false just before the next file opens.
        host.key("DPAD_CENTER")
        assertFalse(host.activity.player!!.playWhenReady)
        host.open("/api/tv/discovery/resolve", "sourceId", "rd-lantern-720")
        assertEquals("api.real-debrid.com/media/The.Lantern.Thief.2026.720p.WEBRip.x264-GalaxyRG.mp4" to null, media())
        // A new file plays from the start whatever the last one was doing; BACK closes the player.
        assertTrue(host.activity.player!!.playWhenReady)
        host.key("BACK")
        // BACK releases the player reference and returns to the catalog screen.
        assertNull(host.activity.player)
        assertEquals(MainActivity.Screen.CATALOG, host.activity.screen)
        host.close()
    }

    @Test
    fun holdingRightMovesThePreviewForwardAndReleasingSeeks() {
        val host = Host()
        host.open("/api/tv/resolve", "itemId", "standin:tb-file:7101")
        val engine = host.activity.player!!
        val down = SystemClock.uptimeMillis()
        host.press(KeyEvent.ACTION_DOWN, down)
        // Read after the DOWN, so it holds the position the scrub started from.
        val origin = host.activity.scrub.originMs
        // idleFor advances the main looper's clock by 200 ms and runs the scrub's scheduled ticks
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val early = host.activity.scrub.targetMs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val late = host.activity.scrub.targetMs
        // One step on the press, then the held distance grows tick by tick and the preview shows it.
        assertEquals(origin + TvSeekPolicy.STEP_MS, early)
        // After another 600 ms the target must be more than 2 s past the early one.
        assertTrue(late > early + 2_000)
        // The label shows the target as "→ 0:<seconds>", a form that matches only while late stays
        // under one minute.
        assertTrue(host.activity.playerControls!!.time.text.contains("→ 0:${late / 1000}"))
        // Playback stays paused while the key is held.
        assertFalse(engine.playWhenReady)
        host.press(KeyEvent.ACTION_UP, down)
        // Releasing seeks to at least the last target and resumes playback.
        assertTrue(engine.currentPosition >= late)
        assertTrue(engine.playWhenReady)
        // BACK during a hold drops the scrub without seeking.
        host.settle(300)
        host.press(KeyEvent.ACTION_DOWN, down + 1)
        // BACK arrives while RIGHT is still down.
        host.press(KeyEvent.ACTION_DOWN, down + 2, KeyEvent.KEYCODE_BACK)
        assertFalse(host.activity.scrub.active)
        // Position stays below origin plus one step, so the first step's target was never sought.
        assertTrue(engine.currentPosition < host.activity.scrub.originMs + TvSeekPolicy.STEP_MS)
        assertTrue(engine.playWhenReady)
        host.close()
    }

    @Test
    fun audioAndSubtitlesFollowTheAccountAndTheTrackMenu() {
        val host = Host()
        host.open("/api/tv/resolve", "itemId", "standin:tb-file:7101")
        val engine = host.activity.player!!
        // English audio is preferred over the file's default Spanish; English audio needs no subtitles.
        assertEquals("en", language(engine, C.TRACK_TYPE_AUDIO))
        assertNull(language(engine, C.TRACK_TYPE_TEXT))
        // MENU opens an AlertDialog listing audio tracks, subtitle options and the picture mode,
        // with ✓ marking the current choices.
        host.key("MENU")
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Audio: Spanish • AAC • 1 channel", "✓ Audio: English • AAC • 1 channel", "✓ Subtitles: Off",
            "Subtitles: English • TX3G", "Subtitles: Spanish • TX3G", "Picture: Fit"), menu.items.map(CharSequence::toString))
        // Index 4 is Spanish subtitles in the list above.
        menu.clickOnItem(4)
        host.settle(300)
        assertEquals("es", language(engine, C.TRACK_TYPE_TEXT))
        host.key("MENU")
        // Index 5 is the Picture entry; clicking it while on Fit stores ZOOM under pictureMode in
        // tornelia-player.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5)
        assertEquals(TvPictureMode.ZOOM, TvPictureMode.fromPreference(
            host.activity.getSharedPreferences("tornelia-player", 0).getString("pictureMode", null)))
        // With no German audio in the file, its own audio stays and full English subtitles come on.
        host.activity.preferences = TvPlaybackPreferences(audioLanguage = "de")
        assertEquals("de", host.activity.preferences.audioLanguage)
        host.open("/api/tv/resolve", "itemId", "standin:tb-file:7101")
        host.settle(300)
        assertEquals("es", language(host.activity.player!!, C.TRACK_TYPE_AUDIO))
        assertEquals("en", language(host.activity.player!!, C.TRACK_TYPE_TEXT))
        host.close()
    }

    @Test
    fun aFailedLoadFallsBackAndResumesAtTheKeptPosition() {
        val host = Host()
        // Lists the 1080p file name in StandIn.breakingMedia; the test then expects a second
        // session to replace the first.
        StandIn.breakingMedia += "The.Lantern.Thief.2026.1080p.WEB-DL.x264.mp4"
        host.open("/api/tv/resolve", "itemId", "standin:tb-file:7101")
        // Read before the fallback replaces the playing field.
        val first = host.field("playing") as ReadyPlayback
        // A non-null sessionId that differs from the first one marks the fallback session.
        host.until { (host.field("playing") as ReadyPlayback?)?.sessionId.let { it != null && it != first.sessionId } }
        val resumed = host.activity.player!!
        // The new player starts past 5 s, so the kept position carried over instead of restarting
        // at 0.
        assertTrue(resumed.currentPosition > 5_000)
        assertTrue(resumed.playWhenReady)
        host.until { resumed.playbackState == Player.STATE_READY }
        host.close()
    }

    @Test
    fun theEndOfAnEpisodeOffersThePreparedNextOneWithNextAndReplay() {
        val host = Host()
        host.open("/api/tv/resolve", "itemId", "standin:tb-file:7201")
        // Seeks near the end so that nextResult gets prepared; the next check shows this happens
        // before STATE_ENDED is reached.
        host.activity.player!!.seekTo(51_000)
        host.until { host.field("nextResult") != null }
        assertNotEquals(Player.STATE_ENDED, host.activity.player!!.playbackState)
        // The card names the next episode, and DPAD_CENTER takes its focused action, Next.
        host.waitFor("S1 · E2 · The Ferryman")
        host.key("DPAD_CENTER")
        host.until { (host.field("playing") as ReadyPlayback?)?.item?.id == "standin:tb-file:7202" }
        host.activity.player!!.seekTo(51_000)
        host.waitFor("S1 · E3 · Salt and Rust")
        // DPAD_RIGHT moves focus from Next to Replay.
        host.key("DPAD_RIGHT")
        host.key("DPAD_CENTER")
        // Replay: the card goes and the episode plays again from the start.
        assertTrue(host.activity.player!!.currentPosition < 20_000)
        assertTrue(host.activity.player!!.playWhenReady)
        assertFalse("Next episode" in host.screenText())
        assertEquals("standin:tb-file:7202", (host.field("playing") as ReadyPlayback).item.id)
        // The last episode of the last season has nothing after it.
        val title = CatalogPage.from(host.activity.api("/api/tv/title", null, mapOf("id" to "tmdb-tv-2004", "season" to "3"))).items.single()
        // With that presentation the end card has no following episode to offer.
        host.open("/api/tv/resolve", "itemId", "standin:tb-file:7201") { it.withCatalogPresentation(title, title.seasons.single { s -> s.number == 3 }.episodes.last()) }
        host.activity.player!!.seekTo(55_000)
        host.waitFor("You're all caught up with available episodes.")
        assertFalse("Next episode" in host.screenText())
        host.close()
    }

    @Test
    fun recoveryAndNextEpisodeRules() {
        // A 402 subscription refusal and a 410 expired link are not retried with another source; a
        // 503 and a network IOException are.
        assertFalse(TvPlaybackFailurePolicy.permitsAlternate(ApiFailure(402, "subscription_required")))
        assertFalse(TvPlaybackFailurePolicy.permitsAlternate(ApiFailure(410, "link_expired")))
        assertTrue(TvPlaybackFailurePolicy.permitsAlternate(ApiFailure(503, "media_unavailable")))
        assertTrue(TvPlaybackFailurePolicy.permitsAlternate(IOException()))
        // 2 GB over 60 s is far above a 1.3 × 10 Mbit/s budget; each other condition alone blocks the switch.
        assertTrue(TvBandwidthPolicy.shouldTrySmaller(2_000_000_000, 60_000, 10_000_000, 10_000, true, true))
        // 9_999 is one below the 10_000 that the fourth argument must reach.
        assertFalse(TvBandwidthPolicy.shouldTrySmaller(2_000_000_000, 60_000, 10_000_000, 9_999, true, true))
        assertFalse(TvBandwidthPolicy.shouldTrySmaller(2_000_000_000, 60_000, 10_000_000, 10_000, true, false))
        // With a null bitrate there is no budget, so no switch happens.
        assertFalse(TvBandwidthPolicy.shouldTrySmaller(2_000_000_000, 60_000, null, 10_000, true, true))
        // 97 000 000 × 8 / 60 s is about 12.9 Mbit/s, just under 13, so no switch happens.
        assertFalse(TvBandwidthPolicy.shouldTrySmaller(97_000_000, 60_000, 10_000_000, 10_000, true, true))
        // Keeps position 7_000 for one media key under choice epoch 2.
        val kept = TvPlaybackContinuation("tmdb-movie-1001:movie", 7_000, true, positionChoiceEpoch = 2)
        val fallback = TvPlaybackFallback(kept) {}
        assertTrue(fallback.acceptsResolvedMedia("tmdb-movie-1001:movie"))
        assertFalse(fallback.acceptsResolvedMedia("tmdb-movie-1002:movie"))
        // The kept 7_000 is returned only when the epoch is 2; with epoch 1 the given 0 is
        // returned.
        assertEquals(7_000, fallback.positionFor(0, 2))
        assertEquals(0, fallback.positionFor(0, 1))
        // The last tenth, while playing and not scrubbing, buffering or at the very end.
        assertTrue(TvNextEpisodePolicy.nearEnd(54_000, 60_000, true))
        // 54_000 is exactly 90 % of 60_000, and one millisecond earlier falls outside the window.
        assertFalse(TvNextEpisodePolicy.nearEnd(53_999, 60_000, true))
        // A position equal to the duration counts as the end, not as near the end.
        assertFalse(TvNextEpisodePolicy.nearEnd(60_000, 60_000, true))
        assertFalse(TvNextEpisodePolicy.nearEnd(55_000, 60_000, true, isScrubbing = true))
        // The scope depends on the server, the credential and the third argument, so reading with
        // 2 instead of 1 misses and returns the default en.
        val scope = TvPlaybackPreferencesCache.scope("https://beta.media-server.example", "credential", 1)
        val saved = TvPlaybackPreferencesCache.encode(scope, scope, TvPlaybackPreferences(audioLanguage = "ja"))
        assertEquals("ja", TvPlaybackPreferencesCache.read(saved, scope).audioLanguage)
        assertEquals("en", TvPlaybackPreferencesCache.read(saved, TvPlaybackPreferencesCache.scope("https://beta.media-server.example", "credential", 2)).audioLanguage)
    }
}
