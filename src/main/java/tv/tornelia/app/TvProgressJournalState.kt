/*
 * Keeps an immutable journal of progress reports still waiting to be sent, plus recently confirmed
 * ones. Every successful change returns a new state, and null means the change is refused. One
 * counter, order, rises on each change and stamps the changed row's localOrder, so localOrder
 * ranks rows by recency across both lists. Rows enter through put, take a decision through
 * decision, and leave through ack or discard. put, decision and ack end in bounded, and parse
 * re-checks the same invariants when reading the JSON back.
 */
package tv.tornelia.app

import org.json.JSONArray
import org.json.JSONObject

internal data class TvProgressJournalState(
    val order: Long = 0,
    val entries: List<PendingTvProgress> = emptyList(),
    val confirmed: List<PendingTvProgress> = emptyList(),
) {
    /**
     * Returns null for an invalid row, an exhausted counter, a confirmed row of this session at
     * the same or a newer sequence, or a conflict with the stored row. With adoptRelated, rows
     * whose related check matches the new item and media key are replaced by the new row instead
     * of being counted.
     */
    fun put(value: PendingTvProgress, adoptRelated: Boolean): TvProgressJournalState? {
        if (!value.valid() || order == Long.MAX_VALUE) return null
        if (confirmed.any { it.sessionId == value.sessionId && it.sequence >= value.sequence }) return null
        // There is at most one entry per session, because put replaces by sessionId and parse
        // rejects duplicate sessions.
        val old = entries.firstOrNull { it.sessionId == value.sessionId }
        if (old != null) {
            // A session only moves forward, keeps its itemId, and may fill in a missing mediaKey
            // but not change a known one. If either key is null, this check passes.
            if (value.sequence < old.sequence || value.itemId != old.itemId ||
                value.mediaKey != null && old.mediaKey != null && value.mediaKey != old.mediaKey
            ) return null
            // The same version again is only accepted when it is identical to the stored row.
            if (value.sequence == old.sequence) {
                // The retry returns the unchanged state, so the counter does not move.
                return if (value.copy(
                        localOrder = old.localOrder,
                        decision = old.decision,
                    ) == old
                ) this else null
            }
        }
        val next = order + 1
        // A newer sequence keeps the decision already recorded for the session, and inherits the
        // old mediaKey when it carries none.
        val row = value.copy(
            mediaKey = value.mediaKey ?: old?.mediaKey,
            localOrder = next,
            decision = old?.decision ?: value.decision,
        )
        // Counts only rows that survive the replacement below. Example: 32 rows of other,
        // unrelated sessions give 32 >= 32, so the call returns null. With 31 such rows, the new
        // row makes 32.
        if (entries.count { it.sessionId != row.sessionId &&
                (!adoptRelated || !it.related(row.itemId, row.mediaKey)) } >= MAX_ENTRIES
        ) return null
        return copy(
            order = row.localOrder,
            entries = entries.filterNot {
                // The old row and the adopted rows are removed before the new row is appended at
                // the end.
                it.sessionId == row.sessionId || adoptRelated && it.related(row.itemId, row.mediaKey)
            } + row,
            confirmed = confirmed.filterNot { adoptRelated && it.related(row.itemId, row.mediaKey) },
        ).bounded()
    }

    /**
     * Stores sent itself, not the matching entry, under a fresh localOrder with the given
     * decision. Returns null if no entry has sent's version.
     */
    fun decision(sent: PendingTvProgress, decision: TvProgressDecision): TvProgressJournalState? {
        if (order == Long.MAX_VALUE || entries.none { it.sameVersion(sent) }) return null
        val row = sent.copy(localOrder = order + 1, decision = decision)
        return copy(
            order = row.localOrder,
            entries = entries.map { if (it.sameVersion(sent)) row else it },
        ).bounded()
    }

    /**
     * Removes sent's version from entries. Confirmed rows that share its session or pass its
     * related check are dropped when their localOrder is no newer than sent's.
     */
    fun ack(
        sent: PendingTvProgress,
        confirmed: Boolean = false,
    ): TvProgressJournalState? {
        if (order == Long.MAX_VALUE || entries.none { it.sameVersion(sent) }) return null
        fun related(value: PendingTvProgress) =
            value.sessionId == sent.sessionId || value.related(sent.itemId, sent.mediaKey)
        // Qualified because the confirmed parameter shadows the property.
        var confirmedRows = this@TvProgressJournalState.confirmed
            .filterNot { related(it) && it.localOrder <= sent.localOrder }
        // A confirmed row is remembered unless a newer related one is already kept.
        if (confirmed && confirmedRows.none {
                related(it) && it.localOrder > sent.localOrder
            }
        ) confirmedRows = confirmedRows + sent.copy(decision = TvProgressDecision.PENDING)
        return copy(
            order = order + 1,
            entries = entries.filterNot { it.sameVersion(sent) },
            confirmed = confirmedRows,
        ).bounded()
    }

    /**
     * Returns the same instance when nothing matches, so the counter only moves on a real removal.
     * check throws IllegalStateException once the counter is exhausted.
     */
    fun discard(item: String?, media: String?): TvProgressJournalState {
        val kept = entries.filterNot { it.related(item, media) }
        val finished = confirmed.filterNot { it.related(item, media) }
        if (kept.size == entries.size && finished.size == confirmed.size) return this
        check(order < Long.MAX_VALUE)
        return copy(order = order + 1, entries = kept, confirmed = finished)
    }

    /**
     * Picks the newest related pending row by localOrder, or null when none matches.
     */
    fun matching(item: String?, media: String?): PendingTvProgress? =
        entries.filter { it.related(item, media) }.maxByOrNull { it.localOrder }

    /**
     * Absent mediaKey and presentation are written as JSON null. decision is written by enum name
     * and read back with valueOf.
     */
    fun json(): JSONObject {
        fun rows(values: List<PendingTvProgress>) = JSONArray().apply {
            values.forEach { value ->
                put(JSONObject()
                    .put("itemId", value.itemId)
                    .put("mediaKey", value.mediaKey ?: JSONObject.NULL)
                    .put("sessionId", value.sessionId)
                    .put("sequence", value.sequence)
                    .put("positionMs", value.positionMs)
                    .put("durationMs", value.durationMs)
                    .put("completed", value.completed)
                    .put("localOrder", value.localOrder)
                    .put("decision", value.decision.name)
                    .put(
                        "presentation",
                        value.presentation
                            ?.let(TvProgressPresentationCodec::fileJson) ?: JSONObject.NULL,
                    )
                    .put("baseline", TvProgressPresentationCodec.baselineJson(value.baseline)))
            }
        }
        // parse accepts only version 1.
        return JSONObject()
            .put("version", 1)
            .put("order", order)
            .put("entries", rows(entries))
            .put("confirmed", rows(confirmed))
    }

    // Keeps the newest confirmed rows that fit both the entry and the byte limit.
    private fun bounded(): TvProgressJournalState? {
        // Pending rows are never trimmed, so too many of them fail the change.
        if (entries.size > MAX_ENTRIES) return null
        // Newest confirmed rows come first, so take keeps the newest ones. Example: 30 entries
        // leave room for 2 confirmed rows.
        var state = copy(confirmed = confirmed.sortedByDescending { it.localOrder }
            .take(MAX_ENTRIES - entries.size))
        // Re-serializes on every pass and drops the oldest remaining confirmed row. It gives null
        // if the pending rows alone exceed MAX_BYTES.
        while (state.json().toString().toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            if (state.confirmed.isEmpty()) return null
            state = state.copy(confirmed = state.confirmed.dropLast(1))
        }
        return state
    }

    companion object {
        const val MAX_ENTRIES = 32
        const val MAX_BYTES = 128 * 1024

        /**
         * A broken rule throws IllegalArgumentException. A missing key or wrong JSON type throws
         * org.json's JSONException.
         */
        fun parse(bytes: ByteArray): TvProgressJournalState {
            // The size is checked before decoding, using the same limit the writers keep.
            require(bytes.size <= MAX_BYTES)
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            // Accepts only values org.json parsed as Int or Long, so 3.0 or "3" fail.
            fun integer(name: String): Long {
                val value = root.get(name)
                require(value is Int || value is Long)
                return (value as Number).toLong()
            }
            require(integer("version") == 1L)
            val stateOrder = integer("order")
            require(stateOrder >= 0)
            val entryRows = root.getJSONArray("entries")
            // A missing or null confirmed field reads as empty. Any other non-array value fails
            // with require's message.
            val confirmedRows =
                if (root.has("confirmed") && !root.isNull("confirmed")) root.opt("confirmed") as? JSONArray
                    ?: throw IllegalArgumentException("Failed requirement.") else root.optJSONArray("confirmed") ?: JSONArray()
            // The cap applies to both lists together, matching bounded.
            val total = entryRows.length() + confirmedRows.length()
            require(total <= MAX_ENTRIES)
            fun parseRows(values: JSONArray) = List(values.length()) { index ->
                val row = values.getJSONObject(index)
                fun rowInteger(name: String): Long {
                    val value = row.get(name)
                    require(value is Int || value is Long)
                    return (value as Number).toLong()
                }
                val sequence = rowInteger("sequence")
                require(sequence in 0..Int.MAX_VALUE)
                require(row.get("completed") is Boolean)
                // Each row must have a localOrder between 1 and order, since the counter stamped
                // it.
                PendingTvProgress(
                    itemId = row.getString("itemId"),
                    mediaKey = if (row.isNull("mediaKey")) null else row.getString("mediaKey"),
                    sessionId = row.getString("sessionId"),
                    sequence = sequence.toInt(),
                    positionMs = rowInteger("positionMs"),
                    durationMs = rowInteger("durationMs"),
                    completed = row.getBoolean("completed"),
                    localOrder = rowInteger("localOrder"),
                    decision = TvProgressDecision.valueOf(row.getString("decision")),
                    presentation = row.optJSONObject("presentation")
                        ?.let(TvProgressPresentationCodec::file),
                    baseline =
                        TvProgressPresentationCodec.baseline(row.optJSONObject("baseline")),
                ).also { require(it.valid() && it.localOrder in 1..stateOrder) }
            }
            val entries = parseRows(entryRows)
            val finished = parseRows(confirmedRows)
            // Sessions are unique among entries, and separately among confirmed rows.
            require(entries.map(PendingTvProgress::sessionId).distinct().size == entries.size)
            require(entries.map(PendingTvProgress::localOrder).distinct().size == entries.size)
            require(finished.map(PendingTvProgress::sessionId).distinct().size == finished.size)
            require(finished.all { it.decision == TvProgressDecision.PENDING })
            // localOrder is unique across both lists, because each stamp comes from a distinct
            // counter value.
            require((entries + finished).map(PendingTvProgress::localOrder).distinct().size ==
                entries.size + finished.size)
            // A confirmed row must be older in sequence than the pending entry of the same
            // session, mirroring put's refusal.
            require(entries.all { entry -> finished.all {
                it.sessionId != entry.sessionId || it.sequence < entry.sequence } })
            return TvProgressJournalState(stateOrder, entries, finished)
        }
    }
}
