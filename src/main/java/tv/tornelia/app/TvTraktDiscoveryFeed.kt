/*
 * Parses a JSON payload into a feed state and at most two Trakt rows. Any payload that breaks this
 * shape is rejected, either by require with IllegalArgumentException or by an org.json getter with
 * JSONException. Each row's label must equal the fixed label for its id. Each item is parsed by
 * CatalogTitle.from and the list then passes through TvDiscoveryPolicy.items.
 */
package tv.tornelia.app

import org.json.JSONArray
import org.json.JSONObject

data class TvTraktDiscoveryFeed(
    val state: String,
    val rows: List<TvTraktDiscoveryRow>,
) {
    companion object {
        private val states = setOf(
            "disabled",
            "connect-required",
            "consent-required",
            "ready",
            "unavailable",
            "rate-limited",
        )
        private val labels =
            mapOf(
                "trakt:watchlist" to "Your Trakt watchlist",
                "trakt:recommendations" to "For you from Trakt",
            )

        fun from(json: JSONObject): TvTraktDiscoveryFeed {
            val state = json.getString("state")
            require(state in states)
            val rowsJson = json.getJSONArray("rows")
            // Rows are allowed only in the ready state; every other state must carry an empty
            // array, so a rate-limited payload with one row fails.
            require(rowsJson.length() <= 2 && (state == "ready" || rowsJson.length() == 0))
            val rows =
                buildList(rowsJson.length()) {
                    repeat(rowsJson.length()) { rowIndex ->
                        val row = rowsJson.getJSONObject(rowIndex)
                        val id = row.getString("id")
                        // An unknown id looks up to null, which never equals a label string, so
                        // only the two known ids pass.
                        require(
                            labels[id] == row.getString("label") &&
                                row.getString("source") == "trakt",
                        )
                        val items = row.getJSONArray("items")
                        require(items.length() <= TvDiscoveryPolicy.MAX_ITEMS)
                        add(
                            TvTraktDiscoveryRow(
                                id = id,
                                label = labels.getValue(id),
                                items =
                                    TvDiscoveryPolicy.items(
                                        List(items.length()) { CatalogTitle.from(items.getJSONObject(it)) },
                                    ),
                            ),
                        )
                    }
                }
            // Rejects a payload that repeats an id, such as two watchlist rows.
            require(rows.map(TvTraktDiscoveryRow::id).distinct().size == rows.size)
            return TvTraktDiscoveryFeed(state, rows)
        }
    }
}
