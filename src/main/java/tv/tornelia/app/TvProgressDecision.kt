package tv.tornelia.app

/**
 * How a journal entry is handled; stored by name. LOCAL keeps the local progress over the cloud,
 * UNAVAILABLE marks a checkpoint the server refused for good. Both stop it from being sent.
 */
enum class TvProgressDecision {
    /**
     * Entries hold these names, so a renamed constant no longer matches names already saved.
     */
    PENDING,
    LOCAL,
    UNAVAILABLE,
}
