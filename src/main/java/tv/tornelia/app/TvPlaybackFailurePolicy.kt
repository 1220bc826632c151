/*
 * Classifies playback API failures. It detects subscription errors, builds the message shown for
 * them, and decides whether a failure lets playback try another delivery method.
 */
package tv.tornelia.app

object TvPlaybackFailurePolicy {
    /**
     * A null code never matches, so only status 402 can flag it.
     */
    fun requiresSubscription(status: Int?, code: String?): Boolean =
        status == 402 || code.equals("subscription_required", ignoreCase = true)

    fun subscriptionMessage(serverOrigin: String, debug: Boolean): String {
        // If UrlPolicy.server rejects the origin, the message names the account site without a
        // link.
        val origin = try {
            UrlPolicy.server(serverOrigin, debug)
        } catch (e: IllegalArgumentException) {
            null
        }
        val destination = origin?.let { "Plans & billing at $it/pricing" } ?: "Plans & billing on your TorneLia account site"
        return "A TorneLia subscription is required. Open $destination, then try again."
    }

    // Subscription, authorization, quota, device and source failures are not
    // retried with another delivery method.
    fun permitsAlternate(error: Exception): Boolean {
        // Errors other than ApiFailure always allow an alternate.
        if (error !is ApiFailure) return true
        if (requiresSubscription(error.status, error.code)) return false
        if (error.status in setOf(401, 403, 429)) return false
        val code = error.code.lowercase()
        if (code in setOf("invalid_device", "invalid_source", "local_progress_unavailable", "progress_resume_cancelled")) return false
        // Substring match, so a code like "token_expired" also blocks the alternate.
        if (listOf("auth", "permission", "ticket", "expired", "connection").any(code::contains)) return false
        return true
    }
}
