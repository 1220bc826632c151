/*
 * Sends pending progress checkpoints through the `post` callback, one network attempt at a time.
 * `flushSome` sends up to two checkpoints from the journal. `beforeResolve` pushes an item's
 * checkpoint before playback resolves and throws ProgressResumeRequired when it cannot settle it.
 * Both hold the `network` lock around `send`, which acknowledges the checkpoint in the journal and
 * tracks backoff in `failures` and `nextRetry`.
 */
package tv.tornelia.app

import android.os.SystemClock
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class TvProgressSync(
    val journal: TvProgressRepository,
    private val post: (PendingTvProgress) -> Boolean,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val confirmation: (PendingTvProgress, Boolean) -> Boolean = { _, confirmed -> confirmed },
) {
    private val network = ReentrantLock()
    private var failures = 0
    private var nextRetry = 0L

    fun flushSome(): Boolean {
        // This does not wait: if beforeResolve or another flush holds the lock, this pass is
        // skipped.
        if (!network.tryLock()) return false
        return try {
            if (now() < nextRetry) return false
            val checkpoints = journal.snapshot().take(2)
            for (checkpoint in checkpoints) {
                if (!send(checkpoint)) return false
            }
            // True only when at least one checkpoint was taken and every send succeeded.
            checkpoints.isNotEmpty()
        } finally {
            network.unlock()
        }
    }

    fun beforeResolve(
        itemId: String,
        mediaKey: String,
        continuingPlayback: Boolean = false,
    ) {
        val selected = journal.matching(itemId, mediaKey) ?: return
        if (continuingPlayback || selected.decision == TvProgressDecision.LOCAL) return

        // Waits at most six seconds, and unlike flushSome it does not check the retry delay in
        // nextRetry.
        if (!network.tryLock(6, TimeUnit.SECONDS)) {
            throw ProgressResumeRequired(selected)
        }
        try {
            // Each round reads the journal again; if a matching checkpoint still remains after two
            // successful sends, the resume prompt is raised.
            repeat(2) {
                val current = journal.matching(itemId, mediaKey) ?: return
                if (current.decision == TvProgressDecision.LOCAL) return
                if (!send(current)) throw ProgressResumeRequired(journal.matching(itemId, mediaKey) ?: current)
            }
            journal.matching(itemId, mediaKey)?.let { throw ProgressResumeRequired(it) }
        } finally {
            network.unlock()
        }
    }

    // network is held by the callers above.
    private fun send(checkpoint: PendingTvProgress): Boolean {
        return try {
            val accepted = post(checkpoint)
            // With the default confirmation, the ack carries post's result as is. If the ack fails
            // but the same version is still in the journal, it is handled as a retryable 503
            // failure.
            if (!journal.ackExact(checkpoint, confirmation(checkpoint, accepted))) {
                val waiting =
                    journal
                        .snapshot(includeLocal = true)
                        .firstOrNull { it.sameVersion(checkpoint) }
                if (waiting != null) throw ApiFailure(503, "local_progress_unavailable")
            }
            failures = 0
            nextRetry = 0
            true
        } catch (failure: ApiFailure) {
            // A 401 goes to the caller; any other 4xx code except 429 is terminal, and the
            // checkpoint is marked unavailable.
            if (failure.status == 401) throw failure
            val terminal = failure.status in 400..499 && failure.status != 429
            if (terminal && !journal.markUnavailable(checkpoint)) {
                val waiting =
                    journal
                        .snapshot(includeLocal = true)
                        .firstOrNull { it.sameVersion(checkpoint) }
                if (waiting != null) return false.also { failedAttempt() }
            }
            failedAttempt()
            false
        } catch (_: Exception) {
            failedAttempt()
            false
        }
    }

    private fun failedAttempt() {
        // Backoff grows with consecutive failures and is capped at four: 5, 15, 30, then 60
        // seconds. A success resets it.
        failures = (failures + 1).coerceAtMost(4)
        nextRetry = now() + when (failures) {
            1 -> 5_000L
            2 -> 15_000L
            3 -> 30_000L
            else -> 60_000L
        }
    }
}
