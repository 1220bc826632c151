/*
 * Runs once after the next layout of contents and, a frame later, scrolls the card that had focus
 * into view. It compares the render epoch, the focus interaction counter and the current focus
 * with the values captured at construction, so a stale listener does nothing.
 */
package tv.tornelia.app

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout

class KeepFocusedCardVisibleListener : View.OnLayoutChangeListener {
    internal val ui: CatalogUi
    internal val focused: View?
    internal val interaction: Long
    internal val contents: LinearLayout
    internal val renderEpoch: Int

    internal constructor(contents: LinearLayout, ui: CatalogUi, renderEpoch: Int, focused: View?, interaction: Long) {
        this.contents = contents
        this.ui = ui
        this.renderEpoch = renderEpoch
        this.focused = focused
        this.interaction = interaction
    }

    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Removing itself first makes the listener one-shot, even if the posted check later does
        // nothing.
        this.contents.removeOnLayoutChangeListener(this)
        // Bring the focused card on screen only if nothing re-rendered or moved focus in the meantime
        contents.post {
            if (ui.epoch == renderEpoch && ui.activity.currentFocus === focused && focused != null
                && focused.isAttachedToWindow && ui.focusInteraction == interaction
                && focused.hasWindowFocus()) {
                val rect = Rect()
                // The drawing rect is in the card's own coordinates, as requestRectangleOnScreen
                // expects; passing true scrolls without animation.
                focused.getDrawingRect(rect)
                focused.requestRectangleOnScreen(rect, true)
            }
        }
    }
}
