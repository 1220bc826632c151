/*
 * Lists the picture modes the viewer can cycle through, each tying a stored preference key and
 * menu text to an AspectRatioFrameLayout resize mode.
 */
package tv.tornelia.app

import androidx.media3.ui.AspectRatioFrameLayout

// resizeMode holds the player view's resize mode.
enum class TvPictureMode(val key: String, val label: String, val description: String, val resizeMode: Int) {
    FIT("fit", "Fit", "Show the whole picture", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    ZOOM("zoom", "Fill / Zoom", "Fill the screen and crop the edges", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    STRETCH("stretch", "Stretch", "Fill the screen by stretching the picture", AspectRatioFrameLayout.RESIZE_MODE_FILL);

    /**
     * Wraps around: STRETCH has ordinal 2, so (2 + 1) % 3 = 0 gives FIT.
     */
    fun next(): TvPictureMode = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null or unknown stored key falls back to FIT.
         */
        fun fromPreference(value: String?): TvPictureMode =
            entries.firstOrNull { it.key == value } ?: FIT
    }
}
