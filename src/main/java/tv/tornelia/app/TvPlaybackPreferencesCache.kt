/*
 * Wraps playback preferences in a JSON envelope stamped with an owner hash and a connection
 * revision. Cached preferences are then dropped whenever the account or connection changes. scope
 * builds the stamp, encode writes only when the source stamp equals the current one, and read
 * returns defaults on any mismatch or parse failure.
 */
package tv.tornelia.app

import org.json.JSONObject

internal object TvPlaybackPreferencesCache {
    const val KEY = "accountPlaybackPreferencesV2"
    const val LEGACY_KEY = "accountPlaybackPreferences"

    /**
     * A negative revision, or any exception from ownerScope, gives null, so encode writes nothing
     * and read returns defaults.
     */
    fun scope(server: String, credential: String, revision: Long): Scope? {
        if (revision < 0) return null
        return try {
            Scope(TvProgressJournal.ownerScope(server, credential), revision)
        } catch (e: Exception) {
            null
        }
    }

    fun encode(source: Scope?, current: Scope?, preferences: TvPlaybackPreferences): String? {
        // A null result means nothing should be stored, for example when preferences loaded under
        // one scope arrive after the scope has changed.
        if (source == null || source != current) return null
        return JSONObject()
            .put("version", 1)
            .put("ownerHash", source.ownerHash)
            .put("connectionRevision", source.revision)
            .put("preferences", preferences.json())
            .toString()
    }

    // Stored preferences are only honoured when they belong to the same owner and connection revision.
    fun read(value: String?, current: Scope?): TvPlaybackPreferences {
        if (value == null || current == null) return TvPlaybackPreferences()
        return try {
            val json = JSONObject(value)
            // Both Int and Long are accepted because JSONObject parses a small number such as 5 as
            // Int; the value is widened before it is compared.
            val revision = json.opt("connectionRevision")
            if (json.opt("version") != 1 ||
                json.opt("ownerHash") != current.ownerHash ||
                (revision !is Int && revision !is Long) ||
                (revision as Number).toLong() != current.revision
            ) return TvPlaybackPreferences()
            // A missing or non-object "preferences" entry also gives defaults.
            TvPlaybackPreferences.from(json.optJSONObject("preferences") ?: return TvPlaybackPreferences())
        } catch (e: Exception) {
            TvPlaybackPreferences()
        }
    }

    data class Scope(
        val ownerHash: String,
        val revision: Long,
    )
}
