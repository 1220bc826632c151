package tv.tornelia.app

import org.json.JSONObject

/**
 * A resolved playback: the item and the session with its stream source.
 */
data class ReadyPlayback(
    val item: LibraryFile,
    val sessionId: String,
    val url: String,
    val mimeType: String,
    val delivery: String,
) {
    companion object {
        /**
         * Reads a resolve reply: "item", "sessionId" and "source" { "url", "mimeType", "delivery" },
         * all required; an absent one throws.
         */
        fun from(json: JSONObject): ReadyPlayback {
            // source is read first, so a reply without "source" throws before item is parsed.
            val source = json.getJSONObject("source")
            return ReadyPlayback(
                item = LibraryFile.from(json.getJSONObject("item")),
                sessionId = json.getString("sessionId"),
                url = source.getString("url"),
                mimeType = source.getString("mimeType"),
                delivery = source.getString("delivery"),
            )
        }
    }
}
