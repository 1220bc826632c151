/*
 * Builds a translucent black vertical strip with the title, a Media3 time bar and a position line.
 * The view keeps no state of its own, so whichever of showPosition or showScrubPreview ran last
 * decides what is shown.
 */
package tv.tornelia.app

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.DefaultTimeBar
import java.util.Locale

/** The player's title, time bar and position text; a scrub shows its target as a preview. */
internal class PlayerControls(context: Context, title: String) : LinearLayout(context) {
    val title = TextView(context).apply { text = title; textSize = 22f; setTextColor(Color.WHITE) }
    val timeBar = DefaultTimeBar(context)
    val time = TextView(context).apply { setTextColor(Color.WHITE) }

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.argb(160, 0, 0, 0))
        addView(this.title)
        // The bar fills the width and is 26 dp tall, converted to pixels with the screen density.
        addView(timeBar, LayoutParams(LayoutParams.MATCH_PARENT, (26 * resources.displayMetrics.density).toInt()))
        addView(time)
        // The remote drives the bar, so no system gesture area is kept for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0`.m(timeBar, emptyList<Any>())
    }

    fun showPosition(positionMs: Long, durationMs: Long) {
        // The bar gets a duration of at least 0, but the text still passes the raw value to clock,
        // which shows a negative value as 0:00.
        timeBar.setDuration(durationMs.coerceAtLeast(0))
        timeBar.setPosition(positionMs)
        time.text = "${clock(positionMs)} / ${clock(durationMs)}"
    }

    fun showScrubPreview(originMs: Long, targetMs: Long, durationMs: Long) {
        timeBar.setDuration(durationMs.coerceAtLeast(0))
        // Only the bar moves to the target; the origin appears in the text alone.
        timeBar.setPosition(targetMs)
        time.text = "${clock(originMs)} → ${clock(targetMs)} / ${clock(durationMs)}"
    }

    private fun clock(ms: Long): String {
        val seconds = ms.coerceAtLeast(0) / 1000
        // An hour field appears only from 3600 s on: 3725000 ms reads 1:02:05 and 125000 ms reads
        // 2:05.
        return if (seconds >= 3600) String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }
}
