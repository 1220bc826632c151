/*
 * Library and continue-watching lists with local progress merged; waitingForSync defaults to
 * hasLocalProgress.
 */
package tv.tornelia.app

internal data class TvLibraryProgressView(
    val items: List<LibraryFile>,
    val continueWatching: List<LibraryFile>,
    val hasLocalProgress: Boolean,
    val waitingForSync: Boolean = hasLocalProgress,
    val canonicalProgress: List<LibraryFile> = emptyList(),
)
