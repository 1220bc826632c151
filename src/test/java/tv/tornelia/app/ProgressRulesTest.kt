/*
 * Exercises the local progress journal, the sync loop that posts its checkpoints, and the library
 * projection that overlays local progress on cloud progress. Within a test one journal is shared:
 * checkpoints are put, snapshotted, decided as local or unavailable, and acknowledged, and later
 * snapshots show what remains. Sync receives the post function and the clock as lambdas, so
 * backoff is checked by moving a plain variable. The projection test builds LibraryFile and
 * baseline values directly and reads the single continue-watching position.
 */
package tv.tornelia.app

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProgressRulesTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own journal on the Robolectric
     * application with a fixed owner.
     */
    private val journal = TvProgressJournal(RuntimeEnvironment.getApplication()) { "owner" }

    /**
     * Produces a UUID-shaped string only for single-digit n.
     */
    private fun session(n: Int) = "00000000-0000-4000-8000-00000000000$n"
    /**
     * Position is 60 s times the sequence, so sequence 2 gives 120_000 of a 3_600_000 duration.
     */
    private fun checkpoint(n: Int, sequence: Int) =
        PendingTvProgress("standin:tb-file:$n", null, session(n), sequence, 60_000L * sequence, 3_600_000, false)

    @Test
    fun journalDecisionsLeaveTheSnapshotAndAnAckKeepsANewerCheckpoint() {
        (1..3).forEach { journal.put(checkpoint(it, 1)) }
        // The assertions below show local is session 1, refused is session 2 and sent is session
        // 3.
        val (local, refused, sent) = journal.snapshot()
        assertTrue(journal.chooseLocal(local) && journal.markUnavailable(refused))
        // Choosing local a second time for the same entry returns false.
        assertFalse(journal.chooseLocal(local))
        // Neither is sent again; only the local choice is still offered and shown.
        assertEquals(listOf(session(3)), journal.snapshot().map { it.sessionId })
        assertEquals(setOf(session(1), session(3)), journal.snapshot(includeLocal = true).map { it.sessionId }.toSet())
        assertEquals(setOf(session(1), session(3)), journal.view().entries.map { it.sessionId }.toSet())
        // An entry marked unavailable is not matched for its item.
        assertNull(journal.matching(refused.itemId, "tmdb-movie-1:movie"))

        // A checkpoint written while the older one was on its way survives the older one's ack.
        assertTrue(journal.put(checkpoint(3, 2)))
        // Acking the older copy returns false and leaves the newer one pending.
        assertFalse(journal.ackExact(sent, confirmed = true))
        val newer = journal.snapshot().single()
        assertEquals(2, newer.sequence)
        assertTrue(journal.ackExact(newer, confirmed = true))
        assertEquals(emptyList<PendingTvProgress>(), journal.snapshot())
        assertEquals(listOf(2), journal.view().confirmed.map { it.sequence })
        // The same confirmed sequence is refused, so it is not queued twice.
        assertFalse(journal.put(checkpoint(3, 2)))
    }

    @Test
    fun syncMarksClientErrorsUnavailableAndBacksOffOnServerAndNetworkErrors() {
        // now is the clock handed to TvProgressSync, outcomes supplies one result per post, and
        // posts counts the calls.
        var now = 0L
        val outcomes = ArrayDeque<() -> Boolean>()
        var posts = 0
        val sync = TvProgressSync(journal, { posts++; outcomes.removeFirst()() }, { now })
        journal.put(checkpoint(1, 1))
        val retryable = listOf<() -> Boolean>({ throw ApiFailure(503, "busy") }, { throw IOException("refused") },
            { throw ApiFailure(429, "slow_down") }, { throw ApiFailure(502, "bad_gateway") }, { throw IOException("refused") })
        // After each failure, a flush one millisecond before the wait ends must not post; then the
        // clock reaches the wait exactly. Waits run 5, 15, 30 and 60 s and then stay at 60 s.
        retryable.zip(listOf(5_000L, 15_000L, 30_000L, 60_000L, 60_000L)).forEach { (failure, wait) ->
            outcomes += failure
            assertFalse(sync.flushSome())
            now += wait - 1
            assertFalse(sync.flushSome())
            now += 1
        }
        // Only five posts were made, because the flushes inside each wait did not post.
        assertEquals(5, posts)
        outcomes += { true }
        assertTrue(sync.flushSome())
        assertTrue(journal.snapshot().isEmpty())
        assertEquals(listOf(session(1)), journal.view().confirmed.map { it.sessionId })

        // A client error is final: the checkpoint is marked unavailable and never posted again.
        journal.put(checkpoint(2, 1))
        outcomes += { throw ApiFailure(404, "progress_session_not_found") }
        assertFalse(sync.flushSome())
        now += 5_000
        // 7 posts means 5 failures, 1 success and the 404; after the 404 nothing remains, so this
        // flush does not post.
        assertFalse(sync.flushSome())
        assertEquals(7, posts)
        assertTrue(journal.view().entries.isEmpty())
    }

    @Test
    fun localProgressOverlaysOnlyWhileTheCloudStillMatchesItsBaseline() {
        val started = "2026-01-01T09:00:00Z"
        val updated = "2026-01-01T10:00:00.5Z"
        val cloud = LibraryFile("standin:tb-file:1", "Film", "Film.mp4", "torbox", "mp4", 1, true, 600, 6000, false,
            LibraryCatalog("tmdb-movie-1", "Film", "movie", "", "", null, null), updated,
            sessionStartedAt = started, progressSessionId = session(1), progressSequence = 3)
        val none = cloud.copy(positionSeconds = 0, updatedAt = null, sessionStartedAt = null, progressSessionId = null, progressSequence = null)
        // Matches the cloud exactly: session 1, sequence 3, and the same start and update times.
        val seen = TvProgressBaseline(true, session(1), 3, started, updated)
        fun shown(file: LibraryFile, baseline: TvProgressBaseline, session: Int = 2, sequence: Int = 0,
                  decision: TvProgressDecision = TvProgressDecision.PENDING): Long {
            // Local 1_200_000 ms shows as 1200 s, while the cloud shows 600 s.
            val local = PendingTvProgress(file.id, "tmdb-movie-1:movie", session(session), sequence, 1_200_000, 6_000_000, false, 1, decision)
            return TvLibraryProgress.project(listOf(file), null, listOf(TvLocalLibraryProgress(local, null, baseline)))
                .continueWatching.single().positionSeconds
        }
        assertEquals(1200, shown(cloud, seen))
        // An unknown baseline can't prove the cloud unchanged; a cloud moved on since the baseline wins.
        assertEquals(600, shown(cloud, TvProgressBaseline(false)))
        // The cloud's sequence 4 has moved past the baseline's 3, so its 900 wins.
        assertEquals(900, shown(cloud.copy(positionSeconds = 900, progressSequence = 4), seen))
        // A known baseline without the cloud's session and sequence does not match it, so the
        // cloud's 600 stays.
        assertEquals(600, shown(cloud, TvProgressBaseline(true)))
        // With no cloud progress at all, the local position shows even under an unknown baseline.
        assertEquals(1200, shown(none, TvProgressBaseline(false)))
        // In the cloud's own session only a newer sequence wins; a local choice always does.
        assertEquals(1200, shown(cloud, TvProgressBaseline(false), session = 1, sequence = 4))
        // Sequence 3 only equals the cloud's and is not newer, so 600 stays.
        assertEquals(600, shown(cloud, seen, session = 1, sequence = 3))
        assertEquals(1200, shown(cloud, TvProgressBaseline(false), decision = TvProgressDecision.LOCAL))
    }
}
