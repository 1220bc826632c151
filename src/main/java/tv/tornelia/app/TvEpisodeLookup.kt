/*
 * Resolves TV episodes into TvEpisodeTarget values by calling the injected fetch function with id
 * and optional season query maps. exact checks one recorded episode, next walks forward from a
 * completed episode and loads further seasons when asked, and first finds the earliest episode
 * among seasons 1 to 999. Each method passes a date string from today, UTC yyyy-MM-dd by default,
 * to TvEpisodeContinuation, and turns only a Found result into a target. A missing title, season
 * or episode gives null, as does hitting the MAX_SEASON_REQUESTS fetch cap.
 */
package tv.tornelia.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class TvEpisodeLookup(
    private val fetch: (Map<String, String>) -> CatalogPage,
    private val today: () -> String = ::utcToday
) {
    fun exact(catalog: LibraryCatalog): TvEpisodeTarget? {
        if (catalog.type != "tv" || TvProgressMediaKey.from(catalog) == null) return null
        // Season numbers outside 0..999 are rejected before any fetch.
        val season = catalog.seasonNumber?.takeIf { it in 0..999 } ?: return null
        val title = fetch(mapOf("id" to catalog.titleId, "season" to season.toString())).items
            .firstOrNull { it.id == catalog.titleId && it.type == "tv" } ?: return null
        val seasonValue = title.seasons.firstOrNull { it.number == season } ?: return null
        val episode = TvEpisodeContinuation.episodes(title, seasonValue)
            .firstOrNull { it.number == catalog.episodeNumber } ?: return null
        // An episode that exists but is not Found, for example because of the date check, gives
        // null.
        return (TvEpisodeContinuation.eligible(title, episode, today()) as? TvNextEpisodeStep.Found)?.target
    }

    fun next(catalog: LibraryCatalog): TvEpisodeTarget? {
        if (catalog.type != "tv" || TvProgressMediaKey.from(catalog) == null) return null
        val completedSeason = catalog.seasonNumber ?: return null
        val completedEpisode = catalog.episodeNumber ?: return null
        // The date is read once, so every step in one walk uses the same day.
        val day = today()
        // Seasons already requested plus seasons whose episodes are already loaded
        val requested = mutableSetOf<Int>()
        var currentSeason = completedSeason
        var currentTitle: CatalogTitle? = null
        var missingSeasonLoads = 0
        // The loop stops when the cap is reached, the season leaves 0..999, or step asks again for
        // a season already in requested. With the cap of 5, at most five fetches happen, because
        // the counter is checked before each fetch.
        while (missingSeasonLoads < MAX_SEASON_REQUESTS && currentSeason in 0..999 && currentSeason !in requested) {
            val loaded = fetch(mapOf("id" to catalog.titleId, "season" to currentSeason.toString())).items
                .firstOrNull { it.id == catalog.titleId && it.type == "tv" } ?: return null
            // The response must include the season that was asked for, or the walk ends with null.
            if (loaded.seasons.none { it.number == currentSeason }) return null
            currentTitle = merge(currentTitle, loaded, currentSeason)
            requested.add(currentSeason)
            // Seasons whose episodes came embedded count as requested too, so step never asks to
            // fetch them.
            val loadedSeasons = currentTitle.seasons.filter { it.episodes.isNotEmpty() }.map { it.number }
            requested.addAll(loadedSeasons)
            val step = TvEpisodeContinuation.step(
                currentTitle,
                completedSeason,
                completedEpisode,
                requested,
                day
            )
            when (step) {
                is TvNextEpisodeStep.Found -> return step.target
                is TvNextEpisodeStep.LoadSeason -> {
                    currentSeason = step.number
                    // Only LoadSeason answers count toward the cap; Found and None return at once.
                    missingSeasonLoads += 1
                }
                is TvNextEpisodeStep.None -> return null
            }
        }
        return null
    }

    // Takes the incoming title, keeping previously loaded episodes for seasons the new response left empty
    private fun merge(previous: CatalogTitle?, incoming: CatalogTitle, requested: Int): CatalogTitle {
        // For example, if the earlier title had season 1 episodes and the season 2 response lists
        // season 1 as empty, the merged title keeps the earlier season 1 episodes. The requested
        // season is always taken from the incoming response, even when it is empty.
        if (previous == null) return incoming
        val existing = previous.seasons.associateBy { it.number }
        return incoming.copy(
            seasons = incoming.seasons.map { season ->
                if (season.number != requested && season.episodes.isEmpty()) {
                    existing[season.number]?.takeIf { it.episodes.isNotEmpty() } ?: season
                } else season
            }
        )
    }

    companion object {
        const val MAX_SEASON_REQUESTS = 5

        /**
         * A new formatter is built on each call, and UTC keeps the date independent of the device
         * time zone.
         */
        fun utcToday(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
    }

    fun first(titleId: String): TvEpisodeTarget? {
        // Only ids matching the tmdb or trakt TV pattern with a 1 to 12 digit number, no leading
        // zero, are looked up.
        if (!Regex("(?:tmdb|trakt)-tv-[1-9][0-9]{0,11}").matches(titleId)) return null
        var currentTitle = fetch(mapOf("id" to titleId)).items
            .firstOrNull { it.id == titleId && it.type == "tv" } ?: return null
        // Season 0 and any out-of-range numbers are skipped, and the seasons are tried in
        // ascending order.
        val candidateNumbers = currentTitle.seasons
            .map { it.number }
            .filter { it in 1..999 }
            .distinct()
            .sorted()
        // Starts at 1 because the initial title fetch counts toward the cap.
        var seasonLoads = 1
        for (candidateNumber in candidateNumbers) {
            val season = currentTitle.seasons.firstOrNull { it.number == candidateNumber } ?: return null
            val episodeSeason = if (season.episodes.isNotEmpty()) season else {
                if (seasonLoads >= MAX_SEASON_REQUESTS) return null
                seasonLoads += 1
                val loaded = fetch(mapOf("id" to titleId, "season" to season.number.toString())).items
                    .firstOrNull { it.id == titleId && it.type == "tv" && it.seasons.any { value -> value.number == season.number } }
                    ?: return null
                currentTitle = merge(currentTitle, loaded, season.number)
                currentTitle.seasons.first { it.number == candidateNumber }
            }
            // A season with no episodes moves on to the next season. The first episode found
            // decides the result, so if it is not eligible the method returns null without trying
            // later episodes.
            val episode = TvEpisodeContinuation.episodes(currentTitle, episodeSeason).firstOrNull() ?: continue
            return (TvEpisodeContinuation.eligible(currentTitle, episode, today()) as? TvNextEpisodeStep.Found)?.target
        }
        return null
    }
}
