package tv.tornelia.app

internal object TvEpisodeContinuation {
    /**
     * Episodes numbered 1 or more with a non-blank id, in number order, the first of each number.
     */
    fun episodes(title: CatalogTitle, season: CatalogSeason): List<CatalogEpisode> =
        season.episodes.filter { it.number >= 1 && it.id.isNotBlank() }
            .sortedWith(TvEpisodeNumberComparator())
            .distinctBy { it.number }

    /**
     * Found once the episode has aired by today (both yyyy-MM-dd); an unknown date counts as aired.
     */
    fun eligible(title: CatalogTitle, episode: CatalogEpisode, today: String): TvNextEpisodeStep {
        // take(10) keeps the date part of a longer timestamp. Comparing strings orders yyyy-MM-dd
        // dates correctly because the fields are fixed-width.
        val released = episode.releaseDate?.take(10)
        return if (released == null || released <= today) TvNextEpisodeStep.Found(TvEpisodeTarget(title, episode))
        else TvNextEpisodeStep.None
    }

    /**
     * The episode after the completed one: the next in its season, otherwise the first of the
     * following season. A later season with no episodes asks to be loaded unless it was already
     * requested, in which case the season after it is tried; an unaired next episode stops.
     */
    fun step(
        title: CatalogTitle,
        completedSeason: Int,
        completedEpisode: Int,
        requested: Set<Int>,
        today: String
    ): TvNextEpisodeStep {
        // The loop below returns the first match in this sorted order.
        val seasons = title.seasons.sortedWith(TvSeasonNumberComparator())
        // A missing season, or one with no later episode, falls through to the later seasons.
        seasons.firstOrNull { it.number == completedSeason }?.let { season ->
            episodes(title, season).firstOrNull { it.number > completedEpisode }
                ?.let { return eligible(title, it, today) }
        }
        // Seasons numbered 0 or below are never entered here.
        for (season in seasons.filter { it.number >= 1 && it.number > completedSeason }) {
            episodes(title, season).firstOrNull()?.let { return eligible(title, it, today) }
            // A season whose episodes all fail the filter (number below 1 or blank id) is skipped,
            // not loaded.
            if (season.episodes.isEmpty() && season.number !in requested) {
                return TvNextEpisodeStep.LoadSeason(season.number)
            }
        }
        return TvNextEpisodeStep.None
    }
}
