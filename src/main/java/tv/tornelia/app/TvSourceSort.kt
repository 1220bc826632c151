/*
 * Sort choices for the source list, each with a label.
 */
package tv.tornelia.app

enum class TvSourceSort(val label: String) {
    BEST("Best match"),
    QUALITY("Highest quality"),
    SMALLER("Smallest size"),
    LARGER("Largest size"),
    SEEDERS("Most seeders")
}
