package tv.tornelia.app

/** Thrown when work runs in, or registers with, a cancelled [TvRequestScope]. */
internal class TvRequestCancelledException : Exception("TV request cancelled")
