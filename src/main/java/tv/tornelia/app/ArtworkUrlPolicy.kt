/*
 * Accepts a string only if it is an HTTPS URL to image.tmdb.org on the default port, with no user
 * info, query or fragment, and a /t/p/size/file path ending in jpg, png or webp. Parse errors
 * return false.
 */
package tv.tornelia.app

import java.net.URI

internal object ArtworkUrlPolicy {
    fun approved(value: String): Boolean = try {
        val uri = URI(value)
        uri.scheme == "https" &&
            uri.host == "image.tmdb.org" &&
            uri.port in listOf(-1, 443) &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null &&
            uri.rawPath.matches(Regex("^/t/p/(w[0-9]+|original)/[A-Za-z0-9._-]+\\.(jpg|png|webp)$"))
    } catch (_: Exception) {
        false
    }
}
