/*
 * Computes the padding that places a subtitle area inside a video viewport so it stays clear of
 * on-screen controls. Without a clip, the bottom grows to sit above the controls plus a gap, and
 * the sides shrink to keep the content aspect ratio. With a clip, the content rectangle is
 * intersected with the clip and trimmed above overlapping controls, and the content aspect ratio
 * is fitted, centred, inside what remains. Invalid geometry returns the base padding, and an empty
 * visible area yields a zero-size area.
 */
package tv.tornelia.app

object TvSubtitleViewport {
    data class Bounds(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    data class Padding(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    fun padding(
        viewport: Bounds,
        controls: Bounds?,
        base: Padding,
        gapPx: Int,
        clip: Bounds? = null,
    ): Padding {
        /**
         * Differences are taken as Long so that extreme Int coordinates cannot overflow before the
         * range checks below.
         */
        val viewportWidth = viewport.right.toLong() - viewport.left
        val viewportHeight = viewport.bottom.toLong() - viewport.top
        val contentWidth = viewportWidth - base.left - base.right
        val contentHeight = viewportHeight - base.top - base.bottom
        val contentLeft = viewport.left.toLong() + base.left
        val contentRight = viewport.right.toLong() - base.right
        val contentTop = viewport.top.toLong() + base.top
        val contentBottom = viewport.bottom.toLong() - base.bottom
        /**
         * Empty or oversized viewports, negative base padding, or padding that leaves no content
         * area cannot be adjusted, so the base padding is returned as is.
         */
        if (
            viewportWidth <= 0 ||
            viewportHeight <= 0 ||
            viewportWidth > Int.MAX_VALUE ||
            viewportHeight > Int.MAX_VALUE ||
            base.left < 0 ||
            base.top < 0 ||
            base.right < 0 ||
            base.bottom < 0 ||
            contentWidth <= 0 ||
            contentHeight <= 0
        ) {
            return base
        }
        if (clip != null) {
            return clippedPadding(
                viewport,
                controls,
                base,
                gapPx,
                clip,
                viewportWidth,
                viewportHeight,
                contentWidth,
                contentHeight,
                contentLeft,
                contentTop,
                contentRight,
                contentBottom,
            )
        }
        /**
         * Controls that are absent, empty, or wholly outside the padded content area do not cover
         * subtitles, so nothing changes.
         */
        if (
            controls == null ||
            controls.right <= controls.left ||
            controls.bottom <= controls.top ||
            controls.right <= contentLeft ||
            controls.left >= contentRight ||
            controls.bottom <= contentTop ||
            controls.top >= contentBottom
        ) return base

        /**
         * Capping bottom here keeps the remaining height at least one pixel, which keeps the
         * scaled width below above zero.
         */
        val maxBottom = viewportHeight - base.top - 1
        val bottom = (viewport.bottom.toLong() - controls.top + gapPx.coerceAtLeast(0))
            .coerceIn(base.bottom.toLong(), maxBottom)
        var left = base.left.toLong()
        var right = base.right.toLong()
        val height = viewportHeight - base.top - bottom
        /**
         * Width shrinks by the same ratio as height; for a 1920 by 1080 content area whose height
         * drops to 540, width becomes 960, leaving 960 to split as 480 on each side.
         */
        val width = (contentWidth.toDouble() * height / contentHeight).let(Math::rint)
            .toLong().coerceIn(1L, contentWidth)
        val remainingInset = contentWidth - width
        /**
         * Integer halving puts any odd leftover pixel on the right side.
         */
        val leftInset = remainingInset / 2
        left += leftInset
        right += remainingInset - leftInset
        return Padding(
            left.toInt(),
            base.top,
            right.toInt(),
            bottom.toInt(),
        )
    }

    /**
     * Right and bottom padding take up the whole viewport past base.left and base.top, leaving a
     * zero-size area there.
     */
    private fun collapsedPadding(
        base: Padding,
        viewportWidth: Long,
        viewportHeight: Long,
    ): Padding =
        Padding(
            left = base.left,
            top = base.top,
            right = (viewportWidth - base.left).toInt(),
            bottom = (viewportHeight - base.top).toInt(),
        )

    private fun clippedPadding(
        viewport: Bounds,
        controls: Bounds?,
        base: Padding,
        gapPx: Int,
        clip: Bounds,
        viewportWidth: Long,
        viewportHeight: Long,
        contentWidth: Long,
        contentHeight: Long,
        contentLeft: Long,
        contentTop: Long,
        contentRight: Long,
        contentBottom: Long,
    ): Padding {
        if (clip.right <= clip.left || clip.bottom <= clip.top) {
            return collapsedPadding(base, viewportWidth, viewportHeight)
        }

        // The visible area is the overlap of the padded content rectangle and the clip.
        val intersectionLeft = maxOf(contentLeft, clip.left.toLong())
        val intersectionTop = maxOf(contentTop, clip.top.toLong())
        val intersectionRight = minOf(contentRight, clip.right.toLong())
        var intersectionBottom = minOf(contentBottom, clip.bottom.toLong())
        if (intersectionRight <= intersectionLeft || intersectionBottom <= intersectionTop) {
            return collapsedPadding(base, viewportWidth, viewportHeight)
        }

        // Only controls that overlap the visible area pull its bottom edge up to the controls' top
        // minus the gap.
        if (
            controls != null &&
            controls.right > controls.left &&
            controls.bottom > controls.top &&
            controls.right > intersectionLeft &&
            controls.left < intersectionRight &&
            controls.bottom > intersectionTop &&
            controls.top < intersectionBottom
        ) {
            intersectionBottom = minOf(
                intersectionBottom,
                controls.top.toLong() - gapPx.coerceAtLeast(0),
            )
        }
        if (intersectionBottom <= intersectionTop) {
            return collapsedPadding(base, viewportWidth, viewportHeight)
        }

        // Fit the content aspect ratio inside the visible area, centered.
        val visibleWidth = intersectionRight - intersectionLeft
        val visibleHeight = intersectionBottom - intersectionTop
        // Cross-multiplying compares aspect ratios without division; a 1000 by 400 visible area
        // against 1920 by 1080 content gives 1,080,000 against 768,000, so it is wider and the
        // fitted width is rint(1920 * 400 / 1080) = 711.
        val visibleWiderThanContent = visibleWidth * contentHeight > visibleHeight * contentWidth
        val fittedWidth = if (visibleWiderThanContent) {
            (contentWidth.toDouble() * visibleHeight / contentHeight).let(Math::rint)
                .toLong()
                .coerceIn(1L, visibleWidth)
        } else {
            visibleWidth
        }
        val fittedHeight = if (visibleWiderThanContent) {
            visibleHeight
        } else {
            (visibleWidth.toDouble() * contentHeight / contentWidth).let(Math::rint)
                .toLong()
                .coerceIn(1L, visibleHeight)
        }
        // Leftover space is halved to centre the fitted area, with integer division flooring odd
        // remainders.
        val renderLeft = intersectionLeft + (visibleWidth - fittedWidth) / 2L
        val renderTop = intersectionTop + (visibleHeight - fittedHeight) / 2L
        return Padding(
            left = (renderLeft - viewport.left).toInt(),
            top = (renderTop - viewport.top).toInt(),
            right = (viewportWidth - (renderLeft - viewport.left) - fittedWidth).toInt(),
            bottom = (viewportHeight - (renderTop - viewport.top) - fittedHeight).toInt(),
        )
    }
}
