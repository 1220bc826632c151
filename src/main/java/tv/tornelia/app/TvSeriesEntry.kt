/*
 * Picks the TV episode progress to present by reconciling remote, external and pending local
 * progress. Conflicting or untrustworthy combinations yield Unknown; surviving local attempts are
 * projected with remote progress through TvLibraryProgress, and the first canonical entry for the
 * title is returned.
 */
package tv.tornelia.app

import tv.tornelia.app.TvSeriesSelection.ExternalCompleted
import tv.tornelia.app.TvSeriesSelection.Known
import tv.tornelia.app.TvSeriesSelection.Unknown

object TvSeriesEntry {
    fun select(
        title: CatalogTitle,
        remote: TvSeriesProgress,
        pending: List<PendingTvProgress>,
    ): TvSeriesSelection {
        if (remote.titleId != title.id || title.type != "tv") return Unknown
        val external = remote.externalProgress
        // An unknown remote is accepted only when it carries external progress and no progress
        // item.
        if (!remote.known && (external == null || remote.progress != null)) return Unknown
        if (external != null && (remote.known || !external.validFor(title))) return Unknown
        // External progress is rejected while any valid pending attempt may belong to this title,
        // including one whose key cannot be resolved.
        if (external != null && pending.any { attempt ->
                attempt.valid() && when {
                    attempt.mediaKey != null ->
                        attempt.mediaKey.substringBefore(':') == title.id && TvSeriesProgress.provider(attempt.itemId) == null
                    else -> TvProgressMediaKey.from(attempt.presentation?.catalog)?.substringBefore(':')
                        ?.let { it == title.id } != false
                }
            }) return Unknown

        // The local-library projection decides which episode is canonical.
        val localCandidates = pending.filter(PendingTvProgress::valid).mapNotNull { attempt ->
            val parts = attempt.mediaKey?.split(':')?.takeIf { it.size == 3 && it[0] == title.id } ?: return@mapNotNull null
            // Only keys of the form title:season:episode with integer parts and an item id that
            // yields a provider become local records; e.g. "t1:2:5" gives season 2, episode 5,
            // while "t1:2:x" is dropped.
            val season = parts[1].toIntOrNull()
            val episode = parts[2].toIntOrNull()
            val provider = TvSeriesProgress.provider(attempt.itemId)
            if (season == null || episode == null || provider == null) {
                null
            } else {
                TvLocalLibraryProgress(
                    attempt,
                    attempt.presentation ?: LibraryFile(
                        attempt.itemId,
                        title.title,
                        "",
                        provider,
                        "unknown",
                        0L,
                        false,
                        0L,
                        0L,
                        false,
                        LibraryCatalog(title.id, title.title, "tv", title.poster, title.backdrop, season, episode),
                    ),
                    attempt.baseline,
                )
            }
        }
        val canonical = TvLibraryProgress.project(
            items = listOfNotNull(remote.progress),
            serverContinue = null,
            localRecords = localCandidates,
        ).canonicalProgress.firstOrNull { it.catalog?.titleId == title.id && it.catalog?.type == "tv" }
        // External progress with nothing canonical in the projection is reported as completed.
        if (external != null && canonical == null) return ExternalCompleted(external)

        val canonicalKey = TvProgressMediaKey.from(remote.progress?.catalog) ?: external?.mediaKey()
        val displayKey = TvProgressMediaKey.from(canonical?.catalog)
        // When the projected entry differs from the remote or external key, it stands only if the
        // latest matching local attempt by localOrder was decided LOCAL; no match also yields
        // Unknown.
        if (canonicalKey != null && displayKey != canonicalKey) {
            val displayDecision = localCandidates
                .filter { it.checkpoint.mediaKey == displayKey }
                .maxByOrNull { it.checkpoint.localOrder }?.checkpoint?.decision
            if (displayDecision != TvProgressDecision.LOCAL) return Unknown
        }
        return Known(canonical)
    }
}
