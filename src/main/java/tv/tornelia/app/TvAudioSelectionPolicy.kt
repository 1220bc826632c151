/*
 * Decides whether every listed audio track is in a foreign language, so that the dubbed-audio
 * preference can act. It returns false when that preference is off or the list is empty.
 */
package tv.tornelia.app

object TvAudioSelectionPolicy {
    fun foreignOnly(
        supportedLanguages: List<String?>,
        preferences: TvPlaybackPreferences,
    ): Boolean {
        if (!preferences.preferDubbedAudio || supportedLanguages.isEmpty()) return false
        return supportedLanguages.all { language ->
            val primary = language
                ?.substringBefore('-')
                ?.substringBefore('_')
                ?.lowercase()
            // A null or malformed tag, or an undetermined code such as "und", makes the whole list
            // count as not foreign-only.
            primary != null &&
                Regex("[a-z]{2,3}").matches(primary) &&
                primary !in setOf("und", "mul", "mis", "zxx") &&
                !TvPlaybackPreferences.languageMatches(primary, preferences.audioLanguage)
        }
    }
}
