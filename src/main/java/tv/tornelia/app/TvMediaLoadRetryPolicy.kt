package tv.tornelia.app

import androidx.media3.common.C

internal object TvMediaLoadRetryPolicy {
    const val MAX_RETRIES = 3

    /** 500/1000/2000 ms for the three automatic retries; anything else is not retried. */
    fun retryDelayMs(errorCount: Int, defaultDelayMs: Long): Long =
        if (
            defaultDelayMs != C.TIME_UNSET &&
            errorCount in 1..MAX_RETRIES
        ) {
            // Doubling backoff: error 1 → 500, 2 → 1000, 3 → 2000 ms.
            500L shl (errorCount - 1)
        } else {
            // TIME_UNSET tells the player not to retry.
            C.TIME_UNSET
        }
}
