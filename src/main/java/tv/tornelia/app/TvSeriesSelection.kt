package tv.tornelia.app

/**
 * Where a series should continue: unknown, a known library progress (null = none), or an
 * externally completed episode.
 */
sealed class TvSeriesSelection {
    object Unknown : TvSeriesSelection()

    /**
     * A null progress means the server knows there is none; Unknown means it could not tell.
     */
    data class Known(val progress: LibraryFile?) : TvSeriesSelection()

    data class ExternalCompleted(val progress: TvExternalSeriesProgress) : TvSeriesSelection()
}
