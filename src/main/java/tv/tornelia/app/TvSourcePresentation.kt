/*
 * Turns discovered sources into what the TV source list shows: an order for the chosen sort and
 * text for each entry. sorted starts from the policy ranking and only re-sorts it, so that ranking
 * breaks ties. heading, details and language build strings from a source's fields, joining the
 * parts that are present with a spaced dot. estimatedBitrateMbps feeds details, and collection
 * flags releases that name whole seasons or sets.
 */
package tv.tornelia.app

import java.util.Locale

internal object TvSourcePresentation {
    fun sorted(
        sources: List<DiscoveredSource>,
        sort: TvSourceSort,
        capabilities: PlaybackCapabilities
    ): List<DiscoveredSource> {
        val ranked = SourceSelectionPolicy.rankedSources(sources, capabilities)
        return when (sort) {
            TvSourceSort.BEST -> ranked
            // sortedWith is stable and false orders before true, so unknown values go last;
            // qualities 1080, 0, 2160 become 2160, 1080, 0.
            TvSourceSort.QUALITY -> ranked.sortedWith(
                compareBy<DiscoveredSource> { it.quality <= 0 }
                    .thenByDescending { it.quality }
            )
            TvSourceSort.SMALLER -> ranked.sortedWith(
                compareBy<DiscoveredSource> { size(it) <= 0L }.thenBy { size(it) }
            )
            TvSourceSort.LARGER -> ranked.sortedWith(
                compareBy<DiscoveredSource> { size(it) <= 0L }.thenByDescending { size(it) }
            )
            TvSourceSort.SEEDERS -> ranked.sortedWith(
                compareBy<DiscoveredSource> { it.seeders == null }.thenByDescending { it.seeders ?: 0 }
            )
        }
    }

    // Measured size when known, otherwise the size reported by the release.
    private fun size(source: DiscoveredSource): Long =
        source.sizeBytes.takeIf { it > 0L } ?: source.releaseSizeBytes

    /**
     * Uses decimal units: 1_500_000_000 gives "1.50 GB" and 700_000_000 gives "700 MB".
     */
    private fun formatSize(value: Long): String = if (value >= 1_000_000_000L) {
        String.format(Locale.US, "%.2f GB", value / 1_000_000_000.0)
    } else {
        String.format(Locale.US, "%.0f MB", value / 1_000_000.0)
    }

    fun language(source: DiscoveredSource): String {
        if (source.audioLanguages.isNotEmpty()) {
            return source.audioLanguages.joinToString(" + ") { tag ->
                Locale.forLanguageTag(tag).getDisplayLanguage(Locale.ENGLISH)
            }
        }
        return if (source.multiAudio) "Multi-audio · languages unconfirmed"
        else "Audio language unconfirmed"
    }

    fun heading(source: DiscoveredSource): String {
        // 2160 shows as "4K" and 720 as "720p"; zero or less leaves resolution out.
        val resolution = source.quality.takeIf { it > 0 }?.let { quality ->
            if (quality == 2160) "4K" else "${quality}p"
        }
        val audio = language(source)
        val format = when {
            // The first pattern that matches wins, so a label holding both WEB-DL and BluRay shows
            // WEB-DL.
            Regex("web[ ._-]?dl", RegexOption.IGNORE_CASE).containsMatchIn(source.label) -> "WEB-DL"
            Regex("blu[ ._-]?ray", RegexOption.IGNORE_CASE).containsMatchIn(source.label) -> "BluRay"
            Regex("webrip", RegexOption.IGNORE_CASE).containsMatchIn(source.label) -> "WEBRip"
            else -> null
        }
        return listOfNotNull(resolution, audio, format).joinToString("  ·  ")
    }

    fun details(source: DiscoveredSource, runtimeMinutes: Int): String {
        val provider = source.providerName
        val size = when {
            source.sizeBytes > 0 -> formatSize(source.sizeBytes)
            // "reported" marks that the size comes from the release rather than sizeBytes.
            source.releaseSizeBytes > 0 -> "${formatSize(source.releaseSizeBytes)} reported"
            else -> "Size unknown"
        }
        val codec = source.videoCodec?.takeIf {
            // Codecs outside this set are left out; "hevc" shows as "HEVC".
            it in setOf("h264", "hevc", "av1")
        }?.let { if (it == "h264") "H.264" else it.uppercase(Locale.ROOT) }
        val hdr = source.hdr?.takeIf {
            it in setOf("hdr10", "dolby-vision")
        }?.let { if (it == "hdr10") "HDR10" else "Dolby Vision" }
        // Uses sizeBytes only, so there is no bitrate when only the release size is known;
        // 4_000_000_000 bytes over 100 minutes gives about 5.3 Mbps.
        val bitrate = estimatedBitrateMbps(source, runtimeMinutes)
            ?.let { String.format(Locale.US, "~%.1f Mbps average", it) }
        val seeders = source.seeders?.let { "$it seeders" }
        return listOfNotNull(
            provider,
            size,
            codec,
            hdr,
            bitrate,
            seeders
        ).joinToString("  ·  ")
    }

    // Average bitrate over the given runtime; null when the size is unknown or the runtime is out of range.
    fun estimatedBitrateMbps(source: DiscoveredSource, runtimeMinutes: Int): Double? =
        if (source.sizeBytes <= 0 || runtimeMinutes !in 1..1_440) null
        else source.sizeBytes * 8.0 / (runtimeMinutes * 60.0 * 1_000_000.0)

    fun collection(source: DiscoveredSource): Boolean =
        source.releaseName?.let {
            // A null releaseName counts as false; "Show.S02.1080p" matches, but "Show.S02E05" does
            // not, because a season tag followed by an episode is excluded.
            Regex(
                """\b(?:box[ ._-]?set|complete|seasons?)\b|\bs\d{1,3}(?!e\d)(?:\b|[-.])""",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(it)
        } == true
}
