/*
 * Maps one title's JSON, including its nested seasons and episodes, into a CatalogTitle, and
 * CatalogPage.from calls it for every item. The keys id, type and title, and each episode id, are
 * read with getString, so if one is missing a JSONException aborts the whole page. Other fields
 * fall back to empty text, zero or false.
 */
package tv.tornelia.app

import org.json.JSONObject

data class CatalogTitle(
    val id: String,
    val type: String,
    val title: String,
    val overview: String,
    val tagline: String,
    val year: Int,
    val rating: Double,
    val genres: List<String>,
    val runtime: Int,
    val poster: String,
    val backdrop: String,
    val certification: String,
    val cast: List<String>,
    val seasons: List<CatalogSeason>,
    val detailsLoaded: Boolean,
    val releaseDate: String? = null,
) {
    companion object {
        fun from(json: JSONObject): CatalogTitle {
            // optBoolean returns false when fixture is absent, so only objects with fixture set to
            // true are rejected.
            require(!json.optBoolean("fixture")) { "Development titles are not a live catalog." }
            // optString turns a JSON null into the text "null", so both release dates map blank
            // text and "null" to Kotlin null: {"releaseDate": null} gives null, not "null". Rating
            // defaults to 0.0 because optDouble would otherwise give NaN. Blank cast names are
            // dropped. A season's count comes from episodeCount, not from the size of its episodes
            // list.
            return CatalogTitle(
                id = json.getString("id"),
                type = json.getString("type"),
                title = json.getString("title"),
                overview = json.optString("overview"),
                tagline = json.optString("tagline"),
                year = json.optInt("year"),
                rating = json.optDouble("rating", 0.0),
                genres = json.optJSONArray("genres").strings(),
                runtime = json.optInt("runtimeMinutes"),
                poster = json.optString("poster"),
                backdrop = json.optString("backdrop"),
                certification = json.optString("contentRating"),
                cast = json.optJSONArray("cast").objects().map { it.optString("name") }.filter(String::isNotBlank),
                seasons = json.optJSONArray("seasons").objects().map { season ->
                    CatalogSeason(
                        season.optInt("number"),
                        season.optString("title"),
                        season.optInt("episodeCount"),
                        season.optJSONArray("episodes").objects().map { episode ->
                            CatalogEpisode(
                                episode.getString("id"),
                                episode.optInt("episodeNumber"),
                                episode.optInt("seasonNumber"),
                                episode.optString("title"),
                                episode.optString("overview"),
                                episode.optString("still"),
                                episode.optInt("runtimeMinutes"),
                                episode.optString("releaseDate").takeIf { it.isNotBlank() && it != "null" },
                            )
                        },
                    )
                },
                detailsLoaded = json.optBoolean("detailsLoaded"),
                releaseDate = json.optString("releaseDate").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }
}
