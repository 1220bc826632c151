/*
 * Steps 10 s from a non-negative position, saturating on overflow and flooring at zero; only a
 * positive duration caps the result, e.g. 95000 of 100000 forward gives 100000.
 */
package tv.tornelia.app

object TvSeekPolicy {
    const val STEP_MS = 10_000L

    fun target(positionMs: Long, durationMs: Long, forward: Boolean): Long {
        val current = positionMs.coerceAtLeast(0L)
        val value = if (forward) current.plus(STEP_MS).takeUnless { it < current } ?: Long.MAX_VALUE
        else (current - STEP_MS).coerceAtLeast(0L)
        return value.takeIf { durationMs > 0L }?.coerceAtMost(durationMs) ?: value
    }
}
