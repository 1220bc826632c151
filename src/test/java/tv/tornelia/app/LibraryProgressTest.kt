/*
 * Checks that watch progress journalled on the device shows in Continue Watching before the server
 * has it and is sent later, even when the server was stopped and the app restarted.
 * journalCheckpoint resolves a file to get a real session and puts a checkpoint in the activity's
 * journal. The tests then read the library view, let the 30 s timer or a new Host send the
 * checkpoint, and compare the journal's snapshot and confirmed lists with the server's library.
 */
package tv.tornelia.app

import android.os.Looper
import android.view.View
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.tornelia.standin.ArchiveSigningPackageManager
import tv.tornelia.standin.Host
import tv.tornelia.standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.QUALIFIERS, shadows = [ArchiveSigningPackageManager::class])
class LibraryProgressTest {
    @Before
    fun reset() = StandIn.reset()

    /** Resolves the stand-in's Lantern Thief file and journals a checkpoint as the player's capture does. */
    private fun journalCheckpoint(host: Host, positionMs: Long): PendingTvProgress {
        StandIn.markPaid()
        val ready = ReadyPlayback.from(host.activity.api("/api/tv/resolve", JSONObject().put("itemId", "standin:tb-file:7101"), emptyMap()))
        // Sequence 0 with a duration of 6,000,000 ms; a position of 1,500,000 ms gives the 25% the
        // test expects.
        val checkpoint = PendingTvProgress(ready.item.id, TvProgressMediaKey.from(ready.item.catalog), ready.sessionId, 0,
            positionMs, 6_000_000, false, presentation = TvProgressPresentationCodec.safe(ready.item), baseline = TvProgressBaseline(true))
        assertTrue(host.activity.journal!!.put(checkpoint))
        return checkpoint
    }

    /**
     * Clicks the header item by its text and returns the screen once Continue Watching appears.
     */
    private fun Host.openFromHeader(name: String): String {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT)
        found.first().performClick()
        return waitFor("Continue Watching")
    }

    /**
     * Polls with plain sleeps instead of settling the looper, and the 15 s limit runs on the wall
     * clock.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            Thread.sleep(50)
        }
    }

    @Test
    fun continueWatchingShowsAJournalledCheckpointAtOnceAndTheServersAfterTheFlush() {
        val host = Host()
        val checkpoint = journalCheckpoint(host, 1_500_000)
        val local = host.openFromHeader("My Library")
        assertTrue(local, "Continue Watching\n  The Lantern Thief · 25%" in local)
        assertTrue("Harbor Lights" in local)
        // Shown from the journal alone, the view is still waiting for sync.
        assertTrue(host.activity.library().read().view.waitingForSync)

        // The activity's 30 s timer flushes the journal to the stand-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil("never flushed") { host.activity.journal!!.snapshot().isEmpty() }
        // Meanwhile the idle update check offers the stand-in's release; Back puts it off.
        host.waitFor("is ready.")
        host.key("BACK")
        val synced = host.openFromHeader("My Library")
        assertTrue(synced, "Continue Watching\n  The Lantern Thief · 25%" in synced)
        val view = host.activity.library().read().view
        assertFalse(view.waitingForSync)
        // The server's entry carries the journalled session and sequence 0.
        assertEquals(checkpoint.sessionId to 0, view.continueWatching.single().let { it.progressSessionId to it.progressSequence })
        host.close()
    }

    @Test
    fun progressWaitsOutAStoppedServerAndIsSentAndAcknowledgedAfterARestart() {
        val host = Host()
        val checkpoint = journalCheckpoint(host, 600_000)
        // The server stops before close, so the flush on pause fails.
        StandIn.stop()
        host.close()
        // Waiting for the io executor to finish lets that failed flush end before the journal is
        // read.
        host.activity.io.awaitTermination(10, TimeUnit.SECONDS)
        // The pause's flush failed, so the checkpoint is still waiting in the device's journal.
        assertEquals(listOf(checkpoint.sessionId), host.activity.journal!!.snapshot().map { it.sessionId })

        // A new Host finds the checkpoint still in the journal, sends it, and then lists it as
        // confirmed.
        val again = Host()
        val journal = again.activity.journal!!
        waitUntil("never sent after the restart") { journal.snapshot().isEmpty() }
        assertEquals(listOf(checkpoint.sessionId), journal.view().confirmed.map { it.sessionId })
        val server = again.activity.api("/api/tv/library", null, emptyMap()).getJSONArray("continueWatching").getJSONObject(0)
        // The 600,000 ms position arrives as 600 positionSeconds under the journalled session id.
        assertEquals(600L to checkpoint.sessionId, server.getLong("positionSeconds") to server.getString("progressSessionId"))
        again.close()
    }
}
