package tv.tornelia.app

import android.content.Context
import java.security.MessageDigest

/**
 * The progress journal of the current owner, kept in SharedPreferences so it survives a restart.
 * owner() gives the current owner scope, or null when not connected; every call reads the
 * owner's stored state, applies the change and saves it.
 */
class TvProgressJournal(
    context: Context,
    private val owner: () -> String?,
) : TvProgressRepository {
    /**
     * applicationContext keeps the journal from holding on to an Activity.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences("tornelia-progress", Context.MODE_PRIVATE)

    // An unreadable or oversized stored state counts as empty.
    private fun load(owner: String): TvProgressJournalState =
        try {
            // Each owner has its own key, so one owner never reads another's entries.
            preferences.getString(key(owner), null)
                ?.let { TvProgressJournalState.parse(it.toByteArray(Charsets.UTF_8)) }
                ?: TvProgressJournalState()
        } catch (_: Exception) {
            TvProgressJournalState()
        }

    /**
     * Returns null when no owner is connected; callers turn that into empty or null.
     */
    private fun <T> read(action: (TvProgressJournalState) -> T): T? = synchronized(lock) {
        owner()?.let { action(load(it)) }
    }

    /**
     * True only when the change applied and was saved; an unchanged state is not written again.
     */
    private fun change(action: (TvProgressJournalState) -> TvProgressJournalState?): Boolean =
        synchronized(lock) {
            // With no owner connected nothing is written, and the result is false.
            val current = owner() ?: return false
            val state = load(current)
            // An exception from the action counts as a refused change and leaves the stored state
            // untouched.
            val next = try {
                action(state)
            } catch (_: Exception) {
                null
            } ?: return false
            // Returning the very same instance means "no change": the result is true without a
            // write. commit() is synchronous, so the result reflects the actual save, made while
            // the lock is held.
            next === state ||
                preferences.edit().putString(key(current), next.json().toString()).commit()
        }

    // A checkpoint the server refused for good is never sent or offered again.
    private fun TvProgressJournalState.live() =
        copy(entries = entries.filter { it.decision != TvProgressDecision.UNAVAILABLE })

    /**
     * UNAVAILABLE entries stay hidden even when includeLocal is true.
     */
    override fun snapshot(includeLocal: Boolean): List<PendingTvProgress> =
        read { state ->
            state.live().entries
                .filter { includeLocal || it.decision == TvProgressDecision.PENDING }
                .sortedBy { it.localOrder }
        }.orEmpty()

    override fun matching(
        itemId: String,
        mediaKey: String,
    ): PendingTvProgress? = read { it.live().matching(itemId, mediaKey) }

    override fun put(
        checkpoint: PendingTvProgress,
        adoptRelated: Boolean,
    ): Boolean = change { it.put(checkpoint, adoptRelated) }

    override fun ackExact(
        sent: PendingTvProgress,
        confirmed: Boolean,
    ): Boolean = change { it.ack(sent, confirmed) }

    override fun markUnavailable(sent: PendingTvProgress): Boolean =
        change { it.decision(sent, TvProgressDecision.UNAVAILABLE) }

    override fun chooseLocal(sent: PendingTvProgress): Boolean =
        change { it.decision(sent, TvProgressDecision.LOCAL) }

    override fun discardRelated(
        itemId: String,
        mediaKey: String,
    ): Boolean = change { it.discard(itemId, mediaKey) }

    /**
     * Pending and local entries with the confirmed rows; revision -1 when no owner is connected or
     * the owner changed while reading.
     */
    fun view(): TvProgressJournalView = synchronized(lock) {
        val current = owner() ?: return TvProgressJournalView(-1, emptyList())
        val state = load(current)
        // The owner is read again. If it changed meanwhile, the loaded state belongs to the
        // previous owner and is not shown.
        if (owner() != current) return TvProgressJournalView(-1, emptyList())
        TvProgressJournalView(
            revision = state.order,
            entries = state.live().entries.sortedBy { it.localOrder },
            confirmed = state.confirmed,
        )
    }

    companion object {
        /**
         * The lock lives in the companion and is shared by every instance, so two journals never
         * interleave a load and a save.
         */
        private val lock = Any()

        /**
         * Prefixing the key keeps journal keys apart from any other key in the same file.
         */
        private fun key(owner: String) = "journal:$owner"

        /**
         * SHA-256 hex of the server and credential, so the stored key never holds the credential.
         */
        fun ownerScope(server: String, credential: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest("$server\u0000$credential".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
