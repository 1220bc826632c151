/*
 * Identifies artwork by its URL and by whether the wide size limits apply.
 */
package tv.tornelia.app

internal data class ArtworkKey(val url: String, val wide: Boolean = false)
