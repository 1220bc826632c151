package tv.tornelia.app

// resizeMode holds the player view's resize mode: 0 fit, 3 fill, 4 zoom.
enum class TvPictureMode(val key: String, val label: String, val description: String, val resizeMode: Int) {
    FIT("fit", "Fit", "Show the whole picture", 0),
    ZOOM("zoom", "Fill / Zoom", "Fill the screen and crop the edges", 4),
    STRETCH("stretch", "Stretch", "Fill the screen by stretching the picture", 3);

    /**
     * Cycles in declaration order, so STRETCH wraps back to FIT.
     */
    fun next(): TvPictureMode = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * Unknown or null preferences fall back to FIT.
         */
        fun fromPreference(value: String?): TvPictureMode =
            entries.firstOrNull { it.key == value } ?: FIT
    }
}
