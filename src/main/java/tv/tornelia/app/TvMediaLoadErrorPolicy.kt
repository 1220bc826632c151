/*
 * Plugs the custom retry delays into Media3 load error handling.
 */
package tv.tornelia.app

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/** Delays load retries according to [TvMediaLoadRetryPolicy]. */
internal class TvMediaLoadErrorPolicy : DefaultLoadErrorHandlingPolicy(
    TvMediaLoadRetryPolicy.MAX_RETRIES,
) {
    /**
     * The default delay is computed first so errors it refuses (TIME_UNSET) stay unretried;
     * otherwise retries wait 500, 1000, then 2000 ms.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
        TvMediaLoadRetryPolicy.retryDelayMs(
            errorCount = loadErrorInfo.errorCount,
            defaultDelayMs = super.getRetryDelayMsFor(loadErrorInfo),
        )
}
