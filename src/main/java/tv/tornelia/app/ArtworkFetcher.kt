/*
 * Starts an ArtworkFetch for the image that an ArtworkKey identifies.
 */
package tv.tornelia.app

internal interface ArtworkFetcher {
    fun open(key: ArtworkKey): ArtworkFetch
}
