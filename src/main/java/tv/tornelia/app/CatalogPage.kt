/*
 * Parses one page of catalog results, turning each item into a CatalogTitle through
 * CatalogTitle.from and rejecting objects marked as fixtures.
 */
package tv.tornelia.app

import org.json.JSONObject

data class CatalogPage(val items: List<CatalogTitle>, val hasMore: Boolean, val page: Int) {
    companion object {
        fun from(json: JSONObject): CatalogPage {
            require(!json.optBoolean("fixture"))
            // A missing hasMore reads as false, and a missing page number defaults to 1.
            return CatalogPage(
                json.optJSONArray("items").objects().map(CatalogTitle::from),
                json.optBoolean("hasMore"),
                json.optInt("page", 1),
            )
        }
    }
}
