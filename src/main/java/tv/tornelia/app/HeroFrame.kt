/*
 * A FrameLayout whose height can follow a hero info child instead of the height its parent offers.
 * heroInfo is a shared Ref cell, so the child can be set after the frame exists; until it holds a
 * view, or when expanded is false, measuring falls back to FrameLayout's default.
 */
package tv.tornelia.app

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

class HeroFrame : FrameLayout {
    internal val heroInfo: Ref.ObjectRef<View?>
    internal val expanded: Boolean
    internal val ui: CatalogUi

    internal constructor(heroInfo: Ref.ObjectRef<View?>, expanded: Boolean, ui: CatalogUi, activity: Activity) : super(activity) {
        this.heroInfo = heroInfo
        this.expanded = expanded
        this.ui = ui
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Read on every measure pass, so a child stored in the cell later is used on the next
        // layout.
        val view = this.heroInfo.element
        // Only a non-exact height is fitted to the hero info.
        if (!this.expanded || view == null || View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val layoutParams = view.layoutParams
        // Setting lp.width before measuring makes the child's width spec exact, capped at dp(570)
        // or the available width if that is smaller.
        layoutParams.width = Math.min(this.ui.dp(570), View.MeasureSpec.getSize(widthMeasureSpec))
        // An UNSPECIFIED height lets the info measure its natural height.
        measureChildWithMargins(view, widthMeasureSpec, 0, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0)
        // Height is at least dp(340); resolveSize then clips it to an AT_MOST limit, so a taller
        // info under an AT_MOST spec is cut to that limit.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.resolveSize(Math.max(this.ui.dp(340), view.measuredHeight), heightMeasureSpec), View.MeasureSpec.EXACTLY))
    }
}
