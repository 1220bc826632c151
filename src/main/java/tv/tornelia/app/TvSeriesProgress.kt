package tv.tornelia.app

import org.json.JSONObject

/**
 * The server's progress for one series; known is false when the server could not tell.
 */
data class TvSeriesProgress(
    val titleId: String,
    val known: Boolean,
    val progress: LibraryFile?,
    val externalProgress: TvExternalSeriesProgress?,
) {
    companion object {
        /**
         * A missing titleId throws JSONException. A missing "known" reads as false. A present
         * externalProgress object missing any of its five fields throws too.
         */
        fun from(json: JSONObject): TvSeriesProgress = TvSeriesProgress(
            titleId = json.getString("titleId"),
            known = json.optBoolean("known"),
            progress = json.optJSONObject("progress")?.let(LibraryFile::from),
            externalProgress = json.optJSONObject("externalProgress")?.let {
                TvExternalSeriesProgress(
                    it.getString("titleId"),
                    it.getInt("seasonNumber"),
                    it.getInt("episodeNumber"),
                    it.getString("watchedAt"),
                    it.getString("importedAt"),
                )
            },
        )

        /**
         * The provider of a library item id "<owner>:<kind>:...", named by its kind: "rd-..." is
         * Real-Debrid, "tb-..." or "torbox..." is TorBox; anything else has no provider.
         */
        fun provider(itemId: String): String? {
            // Example: "a:rd-123:b" has the kind "rd-123" and gives "real-debrid". An id with no
            // colon gives null.
            val kind = itemId.split(':').getOrNull(1) ?: return null
            return when {
                kind.startsWith("rd-") -> "real-debrid"
                kind.startsWith("tb-") || kind.startsWith("torbox") -> "torbox"
                else -> null
            }
        }
    }
}
