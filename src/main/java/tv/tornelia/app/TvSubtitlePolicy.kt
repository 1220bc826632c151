/*
 * Picks a subtitle Plan by checking, in the order of the when branches, the subtitle mode
 * preference, system captioning and the audio track. An explicit "off" or "always" mode wins over
 * everything; otherwise enabled captioning gives full subtitles, and the audio state chooses
 * between forced-only and full.
 */
package tv.tornelia.app

object TvSubtitlePolicy {
    data class Audio(
        val selected: Boolean = false,
        val language: String? = null,
        val tracksKnown: Boolean = false,
    )

    data class Captioning(
        val enabled: Boolean = false,
        val language: String? = null,
    )

    enum class Mode { OFF, FULL, FORCED_ONLY }

    data class Plan(
        val mode: Mode,
        val language: String? = null,
        val preferCaptionRoles: Boolean = false,
    )

    fun automatic(
        preferences: TvPlaybackPreferences,
        audio: Audio,
        captioning: Captioning = Captioning(),
    ): Plan =
        when {
            preferences.subtitleMode == "off" -> Plan(Mode.OFF)
            preferences.subtitleMode == "always" ->
                Plan(
                    Mode.FULL,
                    preferences.subtitleLanguage,
                    preferCaptionRoles = captioning.enabled,
                )
            /**
             * A blank or "und" caption language is treated as unset, so the preferred subtitle
             * language is used instead.
             */
            captioning.enabled ->
                Plan(
                    Mode.FULL,
                    captioning.language?.trim()?.takeUnless {
                        it.isEmpty() || it.equals("und", ignoreCase = true)
                    } ?: preferences.subtitleLanguage,
                    preferCaptionRoles = true,
                )
            /**
             * With no selected track and no known tracks, the audio language cannot be judged, so
             * only forced subtitles are shown.
             */
            !audio.selected && !audio.tracksKnown -> Plan(Mode.FORCED_ONLY)
            audio.selected &&
                TvPlaybackPreferences.languageMatches(audio.language, preferences.audioLanguage) ->
                Plan(Mode.FORCED_ONLY)
            else -> Plan(Mode.FULL, preferences.subtitleLanguage)
        }
}
