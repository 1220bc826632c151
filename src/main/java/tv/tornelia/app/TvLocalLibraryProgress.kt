package tv.tornelia.app

/** A local progress checkpoint paired with its library item. */
internal data class TvLocalLibraryProgress(
    val checkpoint: PendingTvProgress,
    val item: LibraryFile?,
    val baseline: TvProgressBaseline = TvProgressBaseline(),
    val confirmed: Boolean = false,
)
