/*
 * Holds a user's audio and subtitle choices, turns them into JSON and rebuilds them from JSON.
 * Rebuilding replaces any language outside the alias table, or any unknown subtitle mode, with a
 * default. The companion also tests whether a track's language tag fits a preferred two-letter
 * code, using the same alias table that bounds which languages are accepted.
 */
package tv.tornelia.app

import org.json.JSONObject

data class TvPlaybackPreferences(
    val audioLanguage: String = "en",
    val preferDubbedAudio: Boolean = true,
    val subtitleLanguage: String = "en",
    val subtitleMode: String = "foreign-audio",
) {
    fun json(): JSONObject = JSONObject()
        .put("audioLanguage", audioLanguage)
        .put("preferDubbedAudio", preferDubbedAudio)
        .put("subtitleLanguage", subtitleLanguage)
        .put("subtitleMode", subtitleMode)

    companion object {
        fun from(json: JSONObject): TvPlaybackPreferences {
            // A missing key gives an empty string, which is not in languages, so it falls back to
            // "en"; a code outside the table, such as "sv", does too.
            val audio = json.optString("audioLanguage").takeIf(languages::contains) ?: "en"
            val subtitle = json.optString("subtitleLanguage").takeIf(languages::contains) ?: "en"
            // Only these three modes survive; any other value, including an absent one, becomes
            // "foreign-audio".
            val mode = json.optString("subtitleMode").takeIf {
                it == "foreign-audio" || it == "always" || it == "off"
            } ?: "foreign-audio"
            return TvPlaybackPreferences(
                audioLanguage = audio,
                preferDubbedAudio = json.optBoolean("preferDubbedAudio", true),
                subtitleLanguage = subtitle,
                subtitleMode = mode,
            )
        }

        // Compares only the primary language subtag, accepting ISO 639-2 codes for the preferred one.
        fun languageMatches(actual: String?, preferred: String): Boolean {
            // For example, "pt-BR" becomes "pt" and "ENG_US" becomes "eng", which matches
            // preferred "en" through aliases; a null tag never matches. Only the track side is
            // lowercased, so preferred must already be lowercase.
            val track = actual?.substringBefore('-')?.substringBefore('_')?.lowercase() ?: return false
            return track == preferred || aliases[preferred]?.contains(track) == true
        }

        private val aliases = mapOf(
            "en" to setOf("eng"),
            "es" to setOf("spa"),
            "fr" to setOf("fre", "fra"),
            "de" to setOf("ger", "deu"),
            "it" to setOf("ita"),
            "pt" to setOf("por"),
            "ja" to setOf("jpn"),
            "ko" to setOf("kor"),
            "zh" to setOf("chi", "zho"),
            "hi" to setOf("hin"),
            "ar" to setOf("ara"),
            "ru" to setOf("rus"),
            "pl" to setOf("pol"),
            "tr" to setOf("tur"),
        )
        // This set limits which languages from() accepts.
        private val languages = aliases.keys
    }
}
