/*
 * Runs the scrub animation loop on the main handler. Each tick advances the scrub to the current
 * uptime, redraws the preview, and reschedules itself 80 ms later.
 */
package tv.tornelia.app

import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer

internal class ScrubTick(
    private val epoch: Int, private val activity: MainActivity, private val engine: ExoPlayer,
) : Runnable {
    /**
     * Any mismatch marks a stale tick, so it returns without reposting and the loop ends.
     */
    override fun run() { if (epoch != activity.scrubEpoch || activity.screen != MainActivity.Screen.PLAYER ||
                activity.player !== engine || activity.scrubEngine !== engine || !activity.scrub.active) return
            activity.scrub.advance(SystemClock.uptimeMillis())
            activity.playerControls?.showScrubPreview(activity.scrub.originMs,
                activity.scrub.targetMs, activity.scrub.durationMs)
            activity.main.postDelayed(this, 80) }
}
