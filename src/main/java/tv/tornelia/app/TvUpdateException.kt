/*
 * Carries an update failure reason whose user-facing text becomes the exception message, so
 * callers can branch on the reason or show the text.
 */
package tv.tornelia.app

internal class TvUpdateException(
    val reason: Reason,
) : Exception(reason.message) {
    enum class Reason(
        val message: String,
    ) {
        INVALID_RELEASE("The update information could not be verified. Try again later."),
        NETWORK("The update service could not be reached. Check your connection and try again."),
        HTTP("The update is unavailable right now. Try again later."),
        /**
         * Unlike the other messages, this one offers no retry advice.
         */
        TOO_LARGE("The update response exceeded its permitted size."),
        STORAGE("The update could not be saved. Check the TV's free storage and try again."),
        HASH_MISMATCH("The downloaded update could not be verified. Try again later."),
        ARCHIVE_MISMATCH("This installer does not match the verified TorneLia TV release."),
    }
}
