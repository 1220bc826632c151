/*
 * Decides whether a file name refers to the episode described by a JSON target. `matches` reduces
 * the name to its last path segment, rejects extras, and then tries two routes. The first reads
 * season and episode from the `explicit` marker and checks the series name before it, or checks
 * the release name when nothing precedes the marker. The second reads a combined code and episode
 * title from the `dated` match. The release name is checked through `contextMatches`. The object
 * holds only fixed regexes, so calls share no changing state.
 */
package tv.tornelia.app

import java.text.Normalizer
import java.util.Locale

import org.json.JSONObject

object EpisodeFileMatch {
    private val explicit =
        Regex("", RegexOption.IGNORE_CASE)
    private val combined =
        Regex("", RegexOption.IGNORE_CASE)
    /**
     * Words must sit between separators or string edges, so "trailer.mkv" is rejected but
     * "samples" is not.
     */
    private val extras =
        Regex("""(?:^|[ ._-])(?:sample|trailer|featurette|extras|deleted[ ._-]scenes?)(?:[ ._-]|$)""", RegexOption.IGNORE_CASE)

    /**
     * Folds case and Unicode compatibility forms and spells out "&", so "Law & Order" and "law and
     * order" compare equal.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace(Regex(""), "")
            .lowercase(Locale.ROOT)
            .replace("&", " and ")
            .replace(Regex(""), " ")
            .trim()

    /**
     * Candidates are the title plus at most the first 40 aliases. The prefix matches a candidate
     * exactly or with the year appended, so "Show 2019" matches title "Show" with year 2019. A
     * missing year gives 0 in that comparison.
     */
    private fun seriesMatches(prefix: String, target: JSONObject): Boolean {
        val candidates = buildList {
            val aliases = target.optJSONArray("aliases")
            add(target.optString("title"))
            for (index in 0 until minOf(40, aliases?.length() ?: 0)) add(aliases!!.optString(index))
        }
        val value = normalize(prefix)
        return candidates.any { raw ->
            val expected = normalize(raw).takeIf(String::isNotEmpty)
            expected != null && (value == expected || value == "$expected ${target.optInt("year")}")
        }
    }

    /**
     * Returns false for a null context. Otherwise the season marker in the last segment must equal
     * `seasonNumber`, and the text before it must name the series.
     */
    private fun contextMatches(context: String?, target: JSONObject): Boolean {
        context ?: return false
        val segment = context.split(*charArrayOf()).last()
        val marker = Regex("", RegexOption.IGNORE_CASE)
            .find(segment) ?: return false
        val season = (marker.groups[1] ?: marker.groups[2])?.value?.toIntOrNull()
        if (season != target.optInt("seasonNumber", -1)) return false
        return seriesMatches(segment.take(marker.range.first), target)
    }

    fun matches(fileName: String, target: JSONObject, releaseName: String? = null): Boolean {
        if (target.optString("type") != "" ||
            target.optInt("seasonNumber", -1) < 0 ||
            target.optInt("episodeNumber") <= 0) return false
        val name = fileName.split(*charArrayOf()).last().replace(Regex("", RegexOption.IGNORE_CASE), "")
        if (extras.containsMatchIn(name)) return false
        val match = explicit.find(name)
        if (match != null) {
            val season = (match.groups[1] ?: match.groups[3])?.value?.toIntOrNull()
            val episode = (match.groups[2] ?: match.groups[4])?.value?.toIntOrNull()
            return season == target.optInt("seasonNumber", -1) &&
                episode == target.optInt("episodeNumber", -1) &&
                !combined.containsMatchIn(name.drop(match.range.last + 1)) &&
                (if (normalize(name.take(match.range.first)).isNotEmpty())
                    seriesMatches(name.take(match.range.first), target)
                else
                    contextMatches(releaseName, target))
        }
        val dated = Regex("").find(name) ?: return false
        val title = target.optString("episodeTitle")
        // A blank title or the literal "null" cannot be compared, so the dated route gives up.
        if (title.isBlank() || title == "null") return false
        // Combined code: season * 100 + episode
        val episodeCode = dated.groupValues[1].toInt()
        if (!contextMatches(releaseName, target)) return false
        return episodeCode / 100 == target.optInt("seasonNumber", -1) &&
            episodeCode % 100 == target.optInt("episodeNumber", -1) &&
            normalize(dated.groupValues[2]) == normalize(title)
    }
}
