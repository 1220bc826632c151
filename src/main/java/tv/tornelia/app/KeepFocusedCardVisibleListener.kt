package tv.tornelia.app

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout

/**
 * One-shot listener that brings the focused card on screen after the next layout of contents.
 */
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
        // Removed first, so it fires on a single layout pass only.
        this.contents.removeOnLayoutChangeListener(this)
        val layout = this.contents
        val catalogUi = this.ui
        val epoch = this.renderEpoch
        val focusedView = this.focused
        val focusInteraction = this.interaction
        // Bring the focused card on screen only if nothing re-rendered or moved focus in the meantime
        layout.post {
            // Epoch, current focus, attachment, window focus and interaction id all have to still
            // match; otherwise a newer render or user move wins and no scroll happens.
            if (catalogUi.epoch == epoch && catalogUi.activity.currentFocus === focusedView && focusedView != null
                && focusedView.isAttachedToWindow && catalogUi.focusInteraction == focusInteraction
                && focusedView.hasWindowFocus()) {
                val rect = Rect()
                focusedView.getDrawingRect(rect)
                // true requests an immediate scroll rather than an animated one.
                focusedView.requestRectangleOnScreen(rect, true)
            }
        }
    }
}
