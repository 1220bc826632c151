/*
 * Describes one library media entry with its playback progress and optional catalog data, built
 * from a server JSON object.
 */
package tv.tornelia.app

import org.json.JSONObject

data class LibraryFile(
    val id: String, val name: String, val fileName: String,
    val provider: String, val container: String,
    val sizeBytes: Long, val canResolve: Boolean,
    val positionSeconds: Long, val durationSeconds: Long, val completed: Boolean,
    val catalog: LibraryCatalog? = null, val updatedAt: String? = null,
    val languageScore: Int = 0,
    val sessionStartedAt: String? = null, val progressSessionId: String? = null,
    val progressSequence: Int? = null,
) {
    companion object {
        /**
         * Only id is required, because getString throws JSONException when it is absent; the other
         * fields fall back to empty, 0 or false. canResolve defaults to true unless status is
         * "processing". Blank strings and the literal "null" become null. languageScore is
         * clamped, so 2000 becomes 1060 and -900 becomes -500. progressSequence is null when it is
         * missing, JSON null or negative.
         */
        fun from(json: JSONObject): LibraryFile = LibraryFile(
            id = json.getString("id"), name = json.optString("name"),
            fileName = json.optString("fileName"), provider = json.optString("provider"),
            container = json.optString("container"), sizeBytes = json.optLong("sizeBytes"),
            canResolve = json.optBoolean("canResolve", json.optString("status") != "processing"),
            positionSeconds = json.optLong("positionSeconds"),
            durationSeconds = json.optLong("durationSeconds"),
            completed = json.optBoolean("completed"),
            catalog = json.optJSONObject("catalog")?.let(LibraryCatalog::from),
            updatedAt = json.optString("updatedAt").takeUnless { it.isBlank() || it == "null" },
            languageScore = json.optInt("languageScore").coerceIn(-500, 1060),
            sessionStartedAt = json.optString("sessionStartedAt").takeUnless { it.isBlank() || it == "null" },
            progressSessionId = json.optString("progressSessionId").takeUnless { it.isBlank() || it == "null" },
            progressSequence = if (!json.has("progressSequence") || json.isNull("progressSequence")) null
            else json.optInt("progressSequence").takeIf { it >= 0 },
        )
    }

}
