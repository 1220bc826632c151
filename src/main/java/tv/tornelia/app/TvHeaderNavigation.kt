/*
 * Handles focus moves along the header edge and checks whether a saved destination may be
 * restored. Boundary keeps the direction it last acted on across key events. A key-up clears that
 * direction, and a first key-down resets it.
 */
package tv.tornelia.app

internal object TvHeaderNavigation {
    enum class Position { SEARCH, SETTINGS, OTHER }
    enum class Direction { LEFT, RIGHT }

    // Moves focus between search and settings at the header edge and
    // swallows repeats of the same direction until the key is released.
    class Boundary {
        private var held: Direction? = null
        fun clear() { held = null }
        fun handle(
            direction: Direction,
            down: Boolean,
            firstDown: Boolean,
            focus: Position,
            requestFocus: (Position) -> Boolean,
        ): Boolean {
            // A release counts as handled only when it ends the press that moved focus.
            if (!down) {
                if (held != direction) return false
                held = null
                return true
            }
            // A fresh press may move focus again even if the last release was missed.
            if (firstDown) held = null
            if (held == direction) return true
            // Other positions or directions return false and leave the key unhandled.
            val destination = when {
                direction == Direction.RIGHT && focus == Position.SEARCH -> Position.SETTINGS
                direction == Direction.LEFT && focus == Position.SETTINGS -> Position.SEARCH
                else -> return false
            }
            // Held is set only after focus actually moved, so a failed request does not block
            // later presses.
            if (!requestFocus(destination)) return false
            held = direction
            return true
        }
    }

    val destinations = listOf(
        "Home", "Movies", "TV Shows", "Anime", "My Library", "My List", "Search",
    )

    data class RestoreIntent(
        val destination: String,
        val interaction: Long,
    ) {
        init {
            // A name outside the list throws IllegalArgumentException at construction.
            require(destination in destinations)
        }

        fun allows(
            current: Any?,
            home: Any?,
            target: Any,
            currentInteraction: Long,
            windowFocused: Boolean,
        ): Boolean = windowFocused && interaction == currentInteraction &&
            (current == null || current === home || current === target)
    }
}
