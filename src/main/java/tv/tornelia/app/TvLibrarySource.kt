/*
 * Fetches the library from the server and merges local progress journal checkpoints into it,
 * guarding against journal or connection changes during the read. Each read compares the journal
 * revision before and after the request, retries up to three times when it moved, and then fails
 * with 409. The owner check runs around every journal read and projection, and a false or throwing
 * check becomes 401. Returned isCurrent lambdas let callers later confirm that the revision and
 * owner are unchanged.
 */
package tv.tornelia.app

import org.json.JSONArray
import org.json.JSONObject

internal class TvLibrarySource(
    private val readLocal: () -> TvProgressJournalView,
    private val request: () -> JSONObject,
    private val current: () -> Boolean,
) {
    /**
     * An exception from current counts as not current, so every check built on this fails rather
     * than passes.
     */
    private fun ownerIsCurrent(): Boolean =
        try {
            current()
        } catch (_: Exception) {
            false
        }

    private fun checkOwner() {
        if (!ownerIsCurrent()) throw ApiFailure(401, "connection_changed")
    }

    /**
     * If the read fails and the owner also changed, the 401 from checkOwner wins over 503. A
     * negative revision is treated as a connection change.
     */
    private fun journalView(): TvProgressJournalView {
        checkOwner()
        val journal = try {
            readLocal()
        } catch (_: Exception) {
            checkOwner()
            throw ApiFailure(503, "local_progress_unavailable")
        }
        checkOwner()
        if (journal.revision < 0L) throw ApiFailure(401, "connection_changed")
        return journal
    }

    private fun projectAt(
        items: List<LibraryFile>,
        serverContinue: List<LibraryFile>?,
        state: TvProgressJournalView,
    ): TvLibraryProgressView {
        checkOwner()
        // Confirmed checkpoints come first, then pending entries, each flagged by confirmed. The
        // trailing owner check discards a result computed after the connection changed.
        val checkpoints =
            state.confirmed.map {
                TvLocalLibraryProgress(
                    checkpoint = it,
                    item = it.presentation,
                    baseline = it.baseline,
                    confirmed = true,
                )
            } +
            state.entries.map {
                TvLocalLibraryProgress(
                    checkpoint = it,
                    item = it.presentation,
                    baseline = it.baseline,
                    confirmed = false,
                )
            }
        return TvLibraryProgress.project(items, serverContinue, checkpoints).also { checkOwner() }
    }

    /**
     * Projects against a fresh journal snapshot that is not tied to any server read.
     */
    fun project(
        items: List<LibraryFile>,
        serverContinue: List<LibraryFile>?,
    ): TvLibraryProgressView = projectAt(items, serverContinue, journalView())

    fun read(): TvLibraryRead {
        // Example: if the revision is 4 before the request and 5 after it, that attempt is dropped
        // and the request is sent again; three such moves end in 409.
        repeat(3) {
            val before = journalView()
            val response = try {
                request()
            } catch (error: Exception) {
                // A request failure is rethrown as is, unless the owner changed meanwhile, in
                // which case 401 replaces it.
                checkOwner()
                throw error
            }
            val after = journalView()
            if (before.revision != after.revision) return@repeat

            val items: List<LibraryFile>
            val serverContinue: List<LibraryFile>?
            try {
                // Any parse exception becomes 502. An absent or null continueWatching stays null
                // rather than empty.
                items = response.getJSONArray("items").files()
                serverContinue =
                    if (response.has("continueWatching") && !response.isNull("continueWatching")) {
                        response.getJSONArray("continueWatching").files()
                    } else {
                        null
                    }
            } catch (_: Exception) {
                throw ApiFailure(502, "invalid_library_response")
            }
            val result = TvLibraryRead(
                response = response,
                view = projectAt(items, serverContinue, after),
                serverItems = items,
                serverContinue = serverContinue,
                isCurrent = {
                    ownerIsCurrent() && try {
                        // Each isCurrent call re-reads the journal and returns false if the read
                        // throws, the revision differs or the owner changed.
                        val current = readLocal()
                        current.revision == after.revision &&
                            current.revision >= 0L &&
                            ownerIsCurrent()
                    } catch (_: Exception) {
                        false
                    }
                },
            )
            // A journal write during parsing or projection starts another attempt.
            if (journalView().revision == after.revision) return result
        }
        throw ApiFailure(409, "progress_changed")
    }

    /**
     * Uses the same revision bracketing for an arbitrary request; pending holds only the
     * unconfirmed entries from the after snapshot.
     */
    fun <T> readHistorical(request: () -> T): TvHistoricalRead<T> {
        repeat(3) {
            val before = journalView()
            val value = try {
                request()
            } catch (error: Exception) {
                checkOwner()
                throw error
            }
            val after = journalView()
            if (before.revision != after.revision) return@repeat
            return TvHistoricalRead(
                value = value,
                pending = after.entries,
                isCurrent = {
                    ownerIsCurrent() && try {
                        val current = readLocal()
                        current.revision == after.revision &&
                            current.revision >= 0L &&
                            ownerIsCurrent()
                    } catch (_: Exception) {
                        false
                    }
                },
            )
        }
        throw ApiFailure(409, "progress_changed")
    }

    private fun JSONArray.files(): List<LibraryFile> =
        buildList {
            for (index in 0 until length()) {
                add(LibraryFile.from(getJSONObject(index)))
            }
        }
}
