/*
 * Tracks a hold-to-scrub seek driven by remote keys. The first press snapshots position, duration
 * and play state, and each press applies a step from TvSeekPolicy.target. Holding a key then moves
 * the target along an accelerating speed curve. release or commit returns the final target, and
 * cancel returns the starting position.
 */
package tv.tornelia.app

internal class TvScrubSession {
    var active = false; private set
    var originMs = 0L; private set
    var targetMs = 0L; private set
    var durationMs = 0L; private set
    var wasPlaying = false; private set
    private var heldKey: Int? = null
    private var pressedAt = 0L
    private var segmentOrigin = 0L
    /**
     * Maps each key to the id of its current press, so repeats of that press are ignored until
     * release removes it.
     */
    private val heldPresses = mutableMapOf<Int, Long>()
    private var forward = true

    fun press(
        key: Int,
        forward: Boolean,
        now: Long,
        positionMs: Long,
        durationMs: Long,
        playing: Boolean,
        pressId: Long = now,
    ): Boolean {
        // Ignores a repeated press id for this key, and any press of the key already driving the
        // scrub.
        if (heldPresses[key] == pressId) return false
        if (active && heldKey == key) return false
        heldPresses[key] = pressId
        if (!active) {
            active = true
            originMs = positionMs.coerceAtLeast(0)
            this.durationMs = durationMs
            wasPlaying = playing
            targetMs = originMs
        } else {
            // Pressing a different key mid-scrub first adds the distance held so far before the
            // direction switches.
            advance(now)
        }
        heldKey = key
        this.forward = forward
        pressedAt = now
        targetMs = TvSeekPolicy.target(targetMs, this.durationMs, forward)
        // Hold distance is measured from the target after the step, so the step is never lost.
        segmentOrigin = targetMs
        return true
    }

    fun advance(now: Long): Long {
        if (!active) return targetMs
        // Negative elapsed time counts as zero.
        val held = heldDistanceMs((now - pressedAt).coerceAtLeast(0))
        targetMs = (segmentOrigin + if (forward) held else -held).coerceAtLeast(0.0).toLong()
        // The duration clamp applies only when the duration is known, that is, above zero.
        if (durationMs > 0) targetMs = targetMs.coerceAtMost(durationMs)
        return targetMs
    }

    fun release(key: Int, now: Long): Result? {
        heldPresses.remove(key)
        // Only the key driving the scrub commits; releasing any other key just forgets its press.
        return if (active && heldKey == key) commit(now) else null
    }

    fun commit(now: Long): Result? {
        if (!active) return null
        advance(now)
        return Result(targetMs, wasPlaying).also { active = false; heldKey = null }
    }

    // Ends the scrub and returns the position it started from.
    fun cancel(): Result? {
        if (!active) return null
        return Result(originMs, wasPlaying).also { active = false; heldKey = null; targetMs = originMs }
    }

    data class Result(val targetMs: Long, val wasPlaying: Boolean)

    companion object {
        /**
         * Speeds are media milliseconds per held millisecond and are interpolated between the
         * listed hold times; after 8000 ms the speed stays at 600.
         */
        private val times = longArrayOf(250, 750, 1500, 2500, 4000, 6000, 8000)
        private val speeds = doubleArrayOf(2.0, 8.0, 24.0, 72.0, 180.0, 300.0, 600.0)
        fun speedAt(heldMs: Long): Double {
            // Holds under 250 ms add no movement, so a tap gives only the press step.
            if (heldMs < times[0]) return 0.0
            for (index in 0 until times.lastIndex) if (heldMs < times[index + 1])
                // E.g. 500 ms held: 2 + 250/500 × 6 = 5.0.
                return speeds[index] + (heldMs - times[index]).toDouble() /
                    (times[index + 1] - times[index]) * (speeds[index + 1] - speeds[index])
            return speeds.last()
        }
        /**
         * Sums the area under speedAt, adding v0·t + ½·slope·t² for each segment; e.g. 750 ms
         * gives 2·500 + 0.5·0.012·500² = 2500 ms.
         */
        fun heldDistanceMs(heldMs: Long): Double {
            var total = 0.0
            if (heldMs <= times[0]) return total
            for (index in 0 until times.lastIndex) {
                val coveredMs = heldMs.coerceAtMost(times[index + 1])
                if (coveredMs > times[index]) {
                    val t = (coveredMs - times[index]).toDouble()
                    val slope = (speeds[index + 1] - speeds[index]) / (times[index + 1] - times[index])
                    total += speeds[index] * t + 0.5 * slope * t * t
                }
            }
            if (heldMs > times.last()) total += (heldMs - times.last()) * speeds.last()
            return total
        }
    }
}
