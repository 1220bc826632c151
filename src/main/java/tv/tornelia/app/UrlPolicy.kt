package tv.tornelia.app

import java.net.URI
import java.util.Locale

object UrlPolicy {
    /**
     * The server's normalised origin, such as "https://host" (lowercase, no path or trailing
     * slash). Only https on port 443 is accepted, plus http when debug allows it; anything else
     * throws IllegalArgumentException.
     */
    fun server(value: String, debug: Boolean): String {
        // URI.create throws IllegalArgumentException on bad syntax, the same type the checks below
        // throw.
        val uri = URI.create(value.trim())
        require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") { "A server address has no path." }
        require(uri.rawQuery == null && uri.rawFragment == null) { "A server address has no query." }
        return origin(uri, debug)
    }

    /**
     * Throws IllegalArgumentException unless every media hop is https (http only in debug) with a
     * host and no user info, under a server address that is itself permitted.
     */
    fun media(url: String, base: String, debug: Boolean) {
        server(base, debug)
        // The base is checked first. The media URL may carry any path; only its origin rules
        // apply.
        origin(URI.create(url), debug)
    }

    /**
     * True only when the URL's origin is exactly the server's own; a refused address gives false.
     */
    fun sendDeviceToken(url: String, base: String): Boolean = try {
        // debug is false on both sides, so the token is never sent over http.
        origin(URI.create(url), false) == server(base, false)
    } catch (_: IllegalArgumentException) {
        false
    }

    // The default port is dropped, so "https://Host:443" and "https://host" share one origin.
    private fun origin(uri: URI, debug: Boolean): String {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)
        require(scheme == "https" || debug && scheme == "http") { "Only https addresses are permitted." }
        require(!host.isNullOrEmpty() && uri.rawUserInfo == null) { "The address needs a host and no user info." }
        // In debug, http may use any port; https may only use the default or 443.
        require(scheme == "http" || uri.port == -1 || uri.port == 443) { "Only port 443 is permitted." }
        val port = if (uri.port == -1 || uri.port == 443 && scheme == "https" || uri.port == 80 && scheme == "http") "" else ":${uri.port}"
        return "$scheme://$host$port"
    }
}
