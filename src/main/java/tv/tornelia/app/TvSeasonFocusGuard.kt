/*
 * Allows focus handling only while the window is focused, the interaction is unchanged, and focus
 * stays on the origin or, lacking one, the initial default.
 */
package tv.tornelia.app

internal class TvSeasonFocusGuard(private val origin: Any?, private val interaction: Long) {
    fun allows(current: Any?, currentInteraction: Long, initialDefault: Any?, windowFocused: Boolean): Boolean {
        if (!windowFocused || interaction != currentInteraction) return false
        return current === origin || (origin == null && current === initialDefault)
    }
}
