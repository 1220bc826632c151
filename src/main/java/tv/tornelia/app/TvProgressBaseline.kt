package tv.tornelia.app

/**
 * The cloud progress seen when a checkpoint was made; known is false when it could not be read.
 */
data class TvProgressBaseline(
    val known: Boolean = false,
    val sessionId: String? = null,
    val sequence: Int? = null,
    val sessionStartedAt: String? = null,
    val updatedAt: String? = null,
)
