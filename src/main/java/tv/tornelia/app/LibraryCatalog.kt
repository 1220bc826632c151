/*
 * Holds one catalog entry read from JSON by `from`. Season and episode stay null unless both keys
 * hold values, and `episodeLabel` exists only when both are set.
 */
package tv.tornelia.app

import org.json.JSONObject

data class LibraryCatalog(
    val titleId: String,
    val title: String,
    val type: String,
    val poster: String,
    val backdrop: String,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
) {
    /**
     * Null unless both numbers are present.
     */
    val episodeLabel: String? get() = if (seasonNumber == null || episodeNumber == null) null else "" + seasonNumber + "" + episodeNumber

    companion object {
        fun from(json: JSONObject) = LibraryCatalog(
            titleId = json.optString("titleId"),
            title = json.optString("title"),
            type = json.optString("type"),
            poster = json.optString("poster"),
            backdrop = json.optString("backdrop"),
            seasonNumber = if (json.has("seasonNumber") && !json.isNull("seasonNumber")) json.optInt("seasonNumber") else null,
            episodeNumber = if (json.has("episodeNumber") && !json.isNull("episodeNumber")) json.optInt("episodeNumber") else null,
        )
    }
}
