package tv.tornelia.app

/**
 * What a next-episode lookup does next: play the target, load a season's episodes, or stop.
 */
internal sealed class TvNextEpisodeStep {
    data class Found(val target: TvEpisodeTarget) : TvNextEpisodeStep()
    data class LoadSeason(val number: Int) : TvNextEpisodeStep()
    /**
     * A singleton carrying no data.
     */
    object None : TvNextEpisodeStep()
}
