/*
 * Lays out visible children in rows of equal count and gives each row its own horizontal scroll
 * offset. onMeasure records each child's first slot width, takes the column count from the
 * narrowest slot, and splits rows again only when that count or the visible child list changes.
 * onLayout places each row's children side by side and shifts the row just enough to show the
 * focused or requested child with a gutter on each side. Focus and rectangle requests record that
 * child and request layout, and each layout pass then clears the record.
 */
package tv.tornelia.app

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import java.util.IdentityHashMap

/**
 * Grid of posters laid out in rows. Posters keep their measured shape while each row
 * scrolls horizontally only enough to keep the focused poster, plus a small gutter,
 * inside the viewport.
 */
class PosterGrid(
    context: Context
) : ViewGroup(context) {
    /**
     * Width plus horizontal margins from a child's first measurement; later measurements never
     * replace it, so the column count holds steady when a poster's size changes.
     */
    private val baselineSlots = IdentityHashMap<View, Int>()
    private var members: List<View> = emptyList()
    private var rows: List<List<View>> = emptyList()
    /**
     * Scroll offset per row index, kept across layouts and cleared whenever the rows are rebuilt.
     */
    private val offsets = linkedMapOf<Int, Int>()
    private var columns = 0
    private val focusGutter = (3 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
    private var requestedReveal: View? = null

    init {
        isFocusable = false
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        clipChildren = true
        clipToPadding = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val visibleChildren = children
            .filter { it.visibility != GONE }
            .onEach { child ->
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                val lp = child.layoutParams as MarginLayoutParams
                baselineSlots.putIfAbsent(child, child.measuredWidth + lp.leftMargin + lp.rightMargin)
            }
            .toList()
        val slotWidth = visibleChildren
            .mapNotNull(baselineSlots::get)
            .filter { it > 0 }
            .minOrNull() ?: 1
        val availableWidth = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        // Example: 1000 px available and a narrowest slot of 300 give 3 columns; a slot wider than
        // the space still gives 1.
        val nextColumns = (availableWidth / slotWidth).coerceAtLeast(1)
        // Rows are rebuilt only on a real change, so an ordinary relayout keeps each row's scroll
        // position.
        if (nextColumns != columns || visibleChildren != members) {
            columns = nextColumns
            members = visibleChildren
            rows = visibleChildren.chunked(columns)
            offsets.clear()
        }
        val rowsHeight = rows.sumOf { row -> row.maxOfOrNull(::slotHeight) ?: 0 }
        val height = paddingTop + paddingBottom + rowsHeight
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val viewportWidth = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        var y = paddingTop
        rows.forEachIndexed { rowIndex, row ->
            val childPositions = row.map { child ->
                val lp = child.layoutParams as MarginLayoutParams
                // Start within the row content: a leading gutter, this child's left margin and the
                // full slot width of each child before it.
                child to (focusGutter + lp.leftMargin + row.takeWhile { it != child }.sumOf { previous ->
                    val previousLp = previous.layoutParams as MarginLayoutParams
                    previous.measuredWidth + previousLp.leftMargin + previousLp.rightMargin
                })
            }
            val contentWidth = childPositions.lastOrNull()?.let { (child, start) ->
                start + child.measuredWidth + focusGutter
            } ?: 0
            val maxScroll = (contentWidth - viewportWidth).coerceAtLeast(0)
            val storedOffset = offsets[rowIndex] ?: 0
            // The stored offset is clamped first because the row or the viewport may have shrunk
            // since it was saved.
            var offset = storedOffset.coerceIn(0, maxScroll)
            // Real focus wins; otherwise the child from the last focus or rectangle request, if it
            // is in this row.
            val focused = row.firstOrNull { it.hasFocus() } ?: requestedReveal?.takeIf { it in row }
            val focusedPosition = childPositions.firstOrNull { it.first == focused }
            if (focusedPosition != null) {
                val (focusedChild, start) = focusedPosition
                val left = start - focusGutter
                val right = start + focusedChild.measuredWidth + focusGutter
                // Scrolls only as far as needed: viewport 1000, offset 0, gutter 3 and a child
                // starting at 1103 with width 200 give right 1306, so the offset becomes 306.
                if (left < offset) offset = left
                if (right > offset + viewportWidth) offset = right - viewportWidth
            }
            offset = offset.coerceIn(0, maxScroll)
            offsets[rowIndex] = offset
            childPositions.forEach { (child, start) ->
                val childLp = child.layoutParams as MarginLayoutParams
                val childLeft = paddingLeft + start - offset
                val childTop = y + childLp.topMargin
                child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
            }
            y += row.maxOfOrNull(::slotHeight) ?: 0
        }
        // One layout pass uses up the reveal request, so it does not pin later layouts.
        requestedReveal = null
    }

    override fun requestChildFocus(child: View, focused: View) {
        requestedReveal = child
        super.requestChildFocus(child, focused)
        // Layout runs after the focus change so the pass sees the new focus and scrolls its row.
        requestLayout()
    }

    override fun requestChildRectangleOnScreen(
        child: View,
        rectangle: Rect,
        immediate: Boolean
    ): Boolean {
        requestedReveal = child
        requestLayout()
        return super.requestChildRectangleOnScreen(child, rectangle, immediate)
    }

    override fun onViewRemoved(child: View) {
        // Dropping the entry means a re-added view gets a fresh slot width.
        baselineSlots.remove(child)
        if (requestedReveal === child) requestedReveal = null
        super.onViewRemoved(child)
    }

    /**
     * Vertical space one child takes; each row is as tall as its tallest slot.
     */
    private fun slotHeight(child: View): Int {
        val lp = child.layoutParams as MarginLayoutParams
        return child.measuredHeight + lp.topMargin + lp.bottomMargin
    }

    override fun generateDefaultLayoutParams(): MarginLayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): MarginLayoutParams =
        MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): MarginLayoutParams =
        MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
