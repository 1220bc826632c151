/*
 * Builds one display string per media track for a TV track picker by joining the track's language,
 * roles, provided label, codec and channel count with " • ". labels runs candidate on every track,
 * then gives labels that still collide an " • Option N" suffix. mentions and key compare text word
 * by word, ignoring case and punctuation, so facts the provided label already states are not
 * repeated. clean and bounded remove bidi controls, collapse whitespace and cap lengths in code
 * points.
 */
package tv.tornelia.app

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import java.util.Locale

internal object TvTrackLabels {
    /**
     * channelCount defaults to Format.NO_VALUE, and only a positive count is shown.
     */
    data class Track(
        val label: String? = null,
        val language: String? = null,
        val sampleMimeType: String? = null,
        val codecs: String? = null,
        val channelCount: Int = Format.NO_VALUE,
        @field:C.RoleFlags val roleFlags: Int = 0,
        @field:C.SelectionFlags val selectionFlags: Int = 0,
    )

    /**
     * complementsLabel marks a value holding only script or country, which goes after the provided
     * label because that label already names the language.
     */
    private data class LanguageLabel(val value: String, val complementsLabel: Boolean = false)

    /**
     * Cap in code points for a whole label, including any Option suffix.
     */
    private const val MAX_NAME = 240
    /**
     * Maps three-letter and legacy codes such as "iw" and "in" to the codes used for the Locale
     * lookup; codes not listed pass through unchanged.
     */
    private val languageAliases = mapOf(
        "eng" to "en", "spa" to "es", "fra" to "fr", "fre" to "fr", "deu" to "de", "ger" to "de",
        "ita" to "it", "por" to "pt", "jpn" to "ja", "kor" to "ko", "zho" to "zh", "chi" to "zh",
        "hin" to "hi", "ara" to "ar", "rus" to "ru", "pol" to "pl", "tur" to "tr", "nld" to "nl", "dut" to "nl",
        "ces" to "cs", "cze" to "cs", "swe" to "sv", "nor" to "no", "dan" to "da", "fin" to "fi",
        "heb" to "he", "iw" to "he", "ind" to "id", "in" to "id", "vie" to "vi", "tha" to "th",
        "ukr" to "uk", "ron" to "ro", "rum" to "ro", "ell" to "el", "gre" to "el", "hun" to "hu",
        "bul" to "bg", "cat" to "ca",
    )
    /**
     * These marks, embeddings, overrides and isolates are deleted outright rather than replaced
     * with spaces.
     */
    private val bidiControls = "[\\u061C\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]".toRegex()

    fun labels(
        type: @C.TrackType Int,
        tracks: List<Track>,
        displayLocale: Locale = Locale.getDefault(),
    ): List<String> {
        val candidates = tracks.mapIndexed { index, track -> candidate(type, track, index + 1, displayLocale) }
        // Counting by key treats labels that differ only in case or punctuation, such as "English"
        // and "english!", as duplicates.
        val occurrences = candidates.groupingBy(::key).eachCount()
        return candidates.mapIndexed { index, label ->
            if (occurrences[key(label)] == 1) return@mapIndexed label
            // N is the position in the whole input list, so duplicates at indexes 0 and 2 become
            // "Option 1" and "Option 3", while unique labels stay unchanged.
            val suffix = " • Option ${index + 1}"
            // The label is shortened so that label plus suffix stays within MAX_NAME; for a
            // one-digit N the suffix is 11 code points, leaving 229.
            bounded(label, MAX_NAME - suffix.codePointCount(0, suffix.length)) + suffix
        }
    }

    private fun candidate(type: Int, track: Track, position: Int, displayLocale: Locale): String {
        // The provided label is both a part and the text that every other part is checked against.
        val provided = clean(track.label, 80)
        val parts = mutableListOf<String>()

        // The language name leads unless the label already names the language; then only the
        // complement is added later, after the label.
        languageName(track.language, provided, displayLocale).takeUnless { it.complementsLabel }?.let { parts.addUnique(it.value) }
        // The forced flag counts only for text tracks.
        val forced = type == C.TRACK_TYPE_TEXT && (track.selectionFlags and C.SELECTION_FLAG_FORCED) != 0
        val audio = type == C.TRACK_TYPE_AUDIO
        if (forced) parts.addRole(provided, "Forced")
        if ((track.roleFlags and C.ROLE_FLAG_SIGN) != 0) parts.addRole(provided, "Sign language")
        if ((track.roleFlags and C.ROLE_FLAG_COMMENTARY) != 0) parts.addRole(provided, "Commentary")
        if ((track.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) when {
            // Any of these terms in the label suppresses the part; only the first term is ever
            // added.
            audio -> parts.addRole(provided, "Audio description", "Descriptive audio", "Described audio", "AD")
            type == C.TRACK_TYPE_TEXT -> parts.addRole(provided, "Video description")
        }
        // The SDH role takes precedence: the caption and transcription roles are checked only when
        // this flag is absent.
        if ((track.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) when {
            type == C.TRACK_TYPE_TEXT -> parts.addRole(provided, "SDH", "Hearing impaired", "Deaf", "CC")
            audio -> parts.addRole(provided, "Hearing impaired")
        } else when {
            type == C.TRACK_TYPE_TEXT && (track.roleFlags and C.ROLE_FLAG_CAPTION) != 0 ->
                parts.addRole(provided, "Captions", "Caption", "Closed captions", "CC", "SDH")
            type == C.TRACK_TYPE_TEXT && (track.roleFlags and C.ROLE_FLAG_TRANSCRIBES_DIALOG) != 0 ->
                parts.addRole(provided, "Transcription", "Transcribed")
        }
        if (audio && (track.roleFlags and C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY) != 0) {
            parts.addRole(provided, "Enhanced dialogue", "Enhanced dialog")
        }
        if (audio && (track.roleFlags and C.ROLE_FLAG_DUB) != 0) parts.addRole(provided, "Dubbed", "Dub")

        // addUnique skips the label when it is blank or key-equal to a language or role part
        // already added.
        parts.addUnique(provided)
        languageName(track.language, provided, displayLocale).takeIf { it.complementsLabel }?.let { parts.addUnique(it.value) }
        // The codec is skipped when the label contains it as whole words; "English AC-3" has key
        // "english ac 3", which contains "ac 3".
        codecName(track.sampleMimeType, track.codecs).also { if (!mentions(provided, it)) parts.addUnique(it) }
        if (audio && track.channelCount > 0) {
            // For example, 6 gives "6 channels" and 1 gives "1 channel".
            val channels = "${track.channelCount} ${if (track.channelCount == 1) "channel" else "channels"}"
            if (!mentions(provided, channels)) parts.addUnique(channels)
        }
        // For example, an "eng" AC-3 track with 6 channels and no label yields "English • AC-3 • 6
        // channels" under an English locale; a track with nothing to show becomes "Track N".
        return bounded(parts.joinToString(" • ").ifBlank { "Track $position" }, MAX_NAME)
    }

    private fun MutableList<String>.addUnique(value: String) {
        // Deduplicates by key, so "SDH" and "sdh" are not both kept.
        if (value.isNotBlank() && none { key(it) == key(value) }) add(value)
    }

    private fun MutableList<String>.addRole(provided: String, vararg terms: String) {
        if (!mentions(provided, *terms)) addUnique(terms.first())
    }

    private fun languageName(raw: String?, provided: String, displayLocale: Locale): LanguageLabel {
        // Underscores are accepted as subtag separators.
        val value = clean(raw, 64).replace('_', '-')
        // A tag not shaped as 2–8 letters followed by optional subtags yields a blank label, which
        // addUnique ignores.
        if (!value.matches("[A-Za-z]{2,8}(?:-[A-Za-z0-9]{1,8})*".toRegex())) return LanguageLabel("")
        val parts = value.split('-')
        val language = parts.first().lowercase(Locale.ROOT)
        // The undetermined and no-linguistic-content codes give no name.
        if (language in setOf("und", "zxx")) return LanguageLabel("")
        // Map known ISO 639-2 aliases first while keeping the rest of the tag.
        val canonical = languageAliases[language] ?: language
        val locale = Locale.forLanguageTag((listOf(canonical) + parts.drop(1)).joinToString("-"))
        val displayName = locale.getDisplayLanguage(displayLocale)
        // A display language that is blank or equal to the raw code means the locale is unknown,
        // so no name is shown.
        if (displayName.isBlank() || displayName.equals(locale.language, ignoreCase = true)) {
            return LanguageLabel("")
        }
        // When the label does not name the language, the full display name is used, for example
        // "English (United Kingdom)" for en-GB.
        if (!mentions(provided, displayName)) return LanguageLabel(clean(locale.getDisplayName(displayLocale), 64))

        // When the label names the language, only the script and country it does not already
        // mention are kept; label "English" with en-GB gives "United Kingdom".
        val complements = listOf(
            locale.script to locale.getDisplayScript(displayLocale),
            locale.country to locale.getDisplayCountry(displayLocale),
        ).filter { (raw, display) -> raw.isNotEmpty() && display.isNotBlank() && !mentions(provided, raw, display) }
        return LanguageLabel(complements.joinToString(", ") { it.second }, complementsLabel = true)
    }

    /**
     * MIME parameters after ';' are dropped and the type is lowercased before matching.
     */
    private fun codecName(mimeType: String?, codecs: String?): String = when (clean(mimeType, 128).substringBefore(';').trim().lowercase(Locale.ROOT)) {
        "audio/aac", "audio/mp4a-latm" -> "AAC"
        MimeTypes.AUDIO_AC3 -> "AC-3"
        MimeTypes.AUDIO_E_AC3 -> "E-AC-3"
        MimeTypes.AUDIO_E_AC3_JOC -> "E-AC-3 JOC"
        MimeTypes.AUDIO_DTS -> "DTS"
        MimeTypes.AUDIO_DTS_HD -> "DTS-HD"
        MimeTypes.AUDIO_TRUEHD -> "TrueHD"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_FLAC -> "FLAC"
        MimeTypes.AUDIO_ALAC -> "ALAC"
        MimeTypes.AUDIO_MPEG -> "MP3"
        MimeTypes.AUDIO_RAW -> "PCM"
        MimeTypes.AUDIO_VORBIS -> "Vorbis"
        MimeTypes.APPLICATION_SUBRIP -> "SRT"
        MimeTypes.TEXT_VTT -> "WebVTT"
        MimeTypes.TEXT_SSA -> "SSA/ASS"
        MimeTypes.APPLICATION_TTML -> "TTML"
        MimeTypes.APPLICATION_PGS -> "PGS"
        MimeTypes.APPLICATION_DVBSUBS -> "DVB"
        MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_MP4CEA608 -> "CEA-608"
        MimeTypes.APPLICATION_CEA708 -> "CEA-708"
        MimeTypes.APPLICATION_TX3G -> "TX3G"
        else -> {
            // Keep raw codec metadata only when the sample MIME type did not identify a label.
            val cleanCodecs = clean(codecs, 32)
            // Only the first comma-separated codec is matched; an unmatched value is returned as
            // the cleaned raw string, possibly blank.
            when (cleanCodecs.substringBefore(',').lowercase(Locale.ROOT)) {
                "ac3", "ac-3" -> "AC-3"
                "eac3", "ec-3" -> "E-AC-3"
                "dtsl", "dtsh" -> "DTS-HD"
                "dtsc", "dca" -> "DTS"
                "wvtt" -> "WebVTT"
                "stpp" -> "TTML"
                else -> cleanCodecs.takeIf { it.startsWith("mp4a.", ignoreCase = true) }?.let { "AAC" } ?: cleanCodecs
            }
        }
    }

    private fun mentions(label: String, vararg terms: String): Boolean {
        // Padding with spaces forces whole-word matches: "AD" matches "English AD" but not
        // "Adventure".
        val haystack = " ${key(label)} "
        return terms.any { term ->
            val token = key(term)
            token.isNotEmpty() && haystack.contains(" $token ")
        }
    }

    internal fun key(value: String): String =
        value.lowercase(Locale.ROOT).replace("[^\\p{L}\\p{N}]+".toRegex(), " ").trim()

    private fun clean(value: String?, limit: Int): String {
        // A first cap at 512 code points limits the regex work; the trimmed result is then capped
        // to limit.
        return bounded(value.orEmpty(), 512)
            .replace(bidiControls, "")
            .replace("[\\p{Cntrl}\\s]+".toRegex(), " ")
            .trim()
            .let { bounded(it, limit) }
    }

    private fun bounded(value: String, limit: Int): String {
        if (value.codePointCount(0, value.length) <= limit) return value
        // Keeps limit − 1 code points plus an ellipsis, so the result is exactly limit code points
        // and surrogate pairs are never split.
        return value.substring(0, value.offsetByCodePoints(0, limit - 1)) + "…"
    }
}
