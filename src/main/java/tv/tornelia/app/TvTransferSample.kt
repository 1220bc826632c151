/*
 * Reports one transfer's byte count and elapsed milliseconds to record exactly once: after two
 * seconds of delivery, after a gap of over one second, or on end.
 */
package tv.tornelia.app

/**
 * Transfer accounting that finalizes itself after steady delivery or a quiet tail.
 */
internal class TvTransferSample(
    private val now: () -> Long,
    private val record: (Long, Long) -> Unit,
) {
    private var startedAt = now()
    private var lastByteAt = startedAt
    private var bytes = 0L
    private var done = false

    fun transferred(count: Int) {
        if (done || count <= 0) return
        val current = now()
        // After a gap of over one second, the late chunk is not counted, and the duration stops at
        // the previous byte.
        if (bytes > 0L && current - lastByteAt > 1_000L) {
            finish(lastByteAt)
            return
        }
        bytes += count
        lastByteAt = current
        if (current - startedAt >= 2_000L) finish(current)
    }

    fun end() {
        if (!done) finish(lastByteAt)
    }

    private fun finish(at: Long) {
        if (done) return
        done = true
        record(bytes, at - startedAt)
    }
}
