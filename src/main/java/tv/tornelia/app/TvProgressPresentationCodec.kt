/*
 * Converts progress baselines and library files between JSON and model objects, sanitising what it
 * reads. `baseline` treats a baseline as known only when the marker is true and the session fields
 * are either all absent or all well-formed; `baselineJson` writes it back and omits null fields.
 * `safe` rejects files with bad ids or providers, trims text, filters catalog artwork and clears
 * progress fields. `file` parses with LibraryFile.from and passes the result through `safe`, while
 * `fileJson` writes only the presentation fields.
 */
package tv.tornelia.app

import org.json.JSONObject

object TvProgressPresentationCodec {
    /**
     * Only lowercase hex is accepted, so an uppercase session id fails.
     */
    private val uuid = Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")

    private fun text(
        value: String,
        limit: Int,
    ): String {
        // Control characters are removed before truncation, so the limit counts only the
        // characters that are kept.
        return value.filterNot(Char::isISOControl).take(limit)
    }

    fun baseline(json: JSONObject?): TvProgressBaseline {
        // Only a Boolean true counts; the string "true" or a missing key gives an unknown
        // baseline.
        if (json?.opt("known") != true) {
            return TvProgressBaseline(false)
        }
        // Blank text and the literal text "null" are both treated as absent.
        val session = json.optString("sessionId").takeIf { it.isNotBlank() && it != "null" }
        val sequence = json.opt("sequence")
        val started = json.optString("sessionStartedAt").takeIf { it.isNotBlank() && it != "null" }
        val updated = json.optString("updatedAt").takeIf { it.isNotBlank() && it != "null" }
        // A known marker with no session details still gives a known baseline.
        if (session == null && sequence == null && started == null && updated == null) {
            return TvProgressBaseline(true)
        }
        // The sequence must already be a non-negative Int; any other type, such as a string,
        // fails.
        val known =
            session != null &&
                uuid.matches(session) &&
                sequence is Int &&
                sequence >= 0 &&
                TvProgressOrder.validTimestamp(started) &&
                TvProgressOrder.validTimestamp(updated)
        // Partial or malformed details make the whole baseline unknown instead of keeping some of
        // the fields.
        return if (known) {
            TvProgressBaseline(true, session, sequence, started, updated)
        } else {
            TvProgressBaseline(false)
        }
    }

    fun baselineJson(value: TvProgressBaseline): JSONObject =
        JSONObject()
            .put("known", value.known)
            .apply {
                value.sessionId?.let { put("sessionId", it) }
                value.sequence?.let { put("sequence", it) }
                value.sessionStartedAt?.let { put("sessionStartedAt", it) }
                value.updatedAt?.let { put("updatedAt", it) }
            }

    fun safe(file: LibraryFile): LibraryFile? {
        // Ids must be 1 to 400 characters long, contain no control characters and not start with
        // http.
        if (file.id.length !in 1..400 || file.id.any(Char::isISOControl) || file.id.startsWith("http")) {
            return null
        }
        if (file.provider !in setOf("torbox", "real-debrid")) {
            return null
        }
        // A catalog whose title id, type, season and episode yield no media key is dropped
        // entirely.
        val safeCatalog =
            file.catalog?.takeIf { TvProgressMediaKey.from(it) != null }?.let {
                // Artwork longer than 1024 characters or not approved by ArtworkUrlPolicy becomes an
                // empty string.
                it.copy(
                    title = text(it.title, 256),
                    poster =
                        it.poster
                            .takeIf { value ->
                                value.length <= 1024 && ArtworkUrlPolicy.approved(value)
                            }.orEmpty(),
                    backdrop =
                        it.backdrop
                            .takeIf { value ->
                                value.length <= 1024 && ArtworkUrlPolicy.approved(value)
                            }.orEmpty(),
                )
            }
        // Every field not carried over here is cleared.
        return file.copy(
            id = file.id,
            name = text(file.name, 512),
            fileName = text(file.fileName, 512),
            provider = file.provider,
            container = text(file.container, 32),
            sizeBytes = file.sizeBytes.coerceAtLeast(0),
            canResolve = file.canResolve,
            positionSeconds = 0L,
            durationSeconds = 0L,
            completed = false,
            catalog = safeCatalog,
            updatedAt = null,
            languageScore = file.languageScore,
            sessionStartedAt = null,
            progressSessionId = null,
            progressSequence = null,
        )
    }

    /**
     * Progress fields are never written, and a missing season or episode number is written as JSON
     * null rather than left out.
     */
    fun fileJson(file: LibraryFile): JSONObject =
        JSONObject()
            .put("id", file.id)
            .put("name", file.name)
            .put("fileName", file.fileName)
            .put("provider", file.provider)
            .put("container", file.container)
            .put("sizeBytes", file.sizeBytes)
            .put("canResolve", file.canResolve)
            .put("languageScore", file.languageScore)
            .apply {
                file.catalog?.let {
                    put(
                        "catalog",
                        JSONObject()
                            .put("titleId", it.titleId)
                            .put("title", it.title)
                            .put("type", it.type)
                            .put("poster", it.poster)
                            .put("backdrop", it.backdrop)
                            .put("seasonNumber", it.seasonNumber ?: JSONObject.NULL)
                            .put("episodeNumber", it.episodeNumber ?: JSONObject.NULL)
                    )
                }
            }

    fun file(json: JSONObject): LibraryFile? =
        try {
            // Any exception from parsing or from LibraryFile.from yields null instead of
            // propagating.
            safe(LibraryFile.from(json))
        } catch (_: Exception) {
            null
        }
}
