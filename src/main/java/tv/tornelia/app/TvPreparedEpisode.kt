package tv.tornelia.app

/**
 * The next episode made ready ahead of time: owned files, discovered sources (null when
 * discovery did not run) and the discovered source already prepared, if any.
 */
data class TvPreparedEpisode(
    val mediaKey: String,
    val startedAt: Long,
    val owned: List<LibraryFile>,
    val sources: List<DiscoveredSource>?,
    val preferDubbed: Boolean,
    val selectedSourceId: String? = null,
) {
    /**
     * A null source list ranks as empty, so when discovery did not run there are no automatic
     * sources. Filtering and order come from SourceSelectionPolicy.
     */
    fun rankedSources(
        capabilities: PlaybackCapabilities,
        runtimeMinutes: Int,
        budgets: Map<String, Long>
    ): List<DiscoveredSource> = SourceSelectionPolicy.automaticSources(
        sources.orEmpty(),
        capabilities = capabilities,
        runtimeMinutes = runtimeMinutes,
        bandwidthBudgets = budgets
    )
}
