package tv.tornelia.app

import org.json.JSONObject

/**
 * Waits on one discovered source being prepared: the server answers "preparing" with a retry
 * delay until it is "ready". Rechecks stay within SourceSelectionPolicy's automatic window.
 */
class PlaybackPreparationSession internal constructor(
    private val post: (String, JSONObject) -> JSONObject,
    private val now: () -> Long = ElapsedRealtimeSource,
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    /**
     * Volatile, so a cancel() from another thread is seen by the prepare loop on its next pass.
     */
    @Volatile var cancelled = false
        private set

    fun cancel() { cancelled = true }

    /** True once the source is ready; false while it is still preparing past the bounds. */
    internal fun prepare(sourceId: String): Boolean {
        val started = now()
        var rechecks = 0
        while (true) {
            if (cancelled) throw TvRequestCancelledException()
            val reply = post("/api/tv/discovery/prepare", JSONObject().put("sourceId", sourceId))
            if (reply.optString("state") == "ready") return true
            if (reply.optString("state") != "preparing") throw ApiFailure(502, "invalid_preparation_response")
            // Seconds are clamped to 1..30, then turned into milliseconds: a missing field gives
            // 1000 ms, 0 gives 1000 ms, and 45 gives 30000 ms.
            val waitMs = reply.optLong("retryAfterSeconds", 1).coerceIn(1, 30) * 1000
            // The check runs before sleeping, so it returns false rather than wait past the window
            // or the recheck limit.
            if (rechecks >= SourceSelectionPolicy.AUTO_PREPARING_RECHECKS ||
                now() - started + waitMs > SourceSelectionPolicy.AUTO_WINDOW_MS) return false
            rechecks++
            sleep(waitMs)
        }
    }
}
