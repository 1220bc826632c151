/*
 * Supplies SystemClock.elapsedRealtime, which keeps counting through deep sleep, as a callable
 * clock.
 */
package tv.tornelia.app

import android.os.SystemClock

internal object ElapsedRealtimeSource : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
