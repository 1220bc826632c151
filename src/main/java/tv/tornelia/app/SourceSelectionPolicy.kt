/*
 * Orders playback candidates and decides which of them may start without the user: discovered
 * sources through rankedSources and automaticSources, owned library files through rankedOwned and
 * automaticOwned, and playback failures through failureDisposition. Each ranking sorts by
 * compatibility, language score, bandwidth fit, a label-based quality score and finally size, and
 * the automatic variants filter that order. automaticSources also spreads its first attempts
 * across release groups and providers. The object holds no mutable state; its results depend only
 * on the arguments and the helper policies it calls.
 */
package tv.tornelia.app

import java.util.Locale

internal object SourceSelectionPolicy {
    const val AUTO_WINDOW_MS = 45_000L
    const val AUTO_PREPARING_RECHECKS = 1
    /**
     * automaticSources keeps at most half of this many release groups, so 4 groups when the value
     * is 8.
     */
    const val MAX_DISCOVERED_ATTEMPTS = 8
    const val MAX_OWNED_ATTEMPTS = 2

    /**
     * Asks for discovery only when dubbed audio is preferred and the owned score is below 1000. A
     * null list means scores are unknown and returns true; an empty list returns false. Example:
     * owned 400 with [300, 500] gives true.
     */
    fun discoverForLanguage(
        ownedScore: Int,
        preferDubbed: Boolean,
        discoveredScores: List<Int>?
    ): Boolean {
        if (!preferDubbed || ownedScore >= 1000) return false
        return discoveredScores == null || discoveredScores.any { it > ownedScore }
    }

    /**
     * A null episodeVerified passes; only an explicit false rejects. A source flagged for manual
     * play still qualifies if its sole reason is "av1" and its parsed profile really is av1, and
     * the device must support that profile.
     */
    fun canAutoPlay(source: DiscoveredSource, capabilities: PlaybackCapabilities): Boolean =
        source.languageScore >= 0 &&
            source.episodeVerified != false &&
            ((source.autoPlayable && source.manualReasons.orEmpty().isEmpty()) ||
                (source.manualReasons == setOf("av1") &&
                    SourceVideoProfile.from(
                        label = source.label,
                        quality = source.quality,
                        codec = source.videoCodec,
                        hdr = source.hdr
                    ).codec == "av1")) &&
            compatibleLabel(source.label, allowAv1 = true) &&
            capabilities.supports(
                SourceVideoProfile.from(
                    label = source.label,
                    quality = source.quality,
                    codec = source.videoCodec,
                    hdr = source.hdr
                )
            )

    /**
     * Duplicate ids keep their first occurrence. The sort is stable, and false sorts before true,
     * so auto-playable sources come first. Unknown sizes (zero or less) sort last among otherwise
     * equal entries.
     */
    fun rankedSources(
        sources: List<DiscoveredSource>,
        capabilities: PlaybackCapabilities = PlaybackCapabilities.CONSERVATIVE,
        runtimeMinutes: Int? = null,
        bandwidthBudgets: Map<String, Long> = emptyMap()
    ): List<DiscoveredSource> = sources
        .distinctBy { it.id }
        .sortedWith(compareBy<DiscoveredSource> { !canAutoPlay(it, capabilities) }
            .thenByDescending { it.languageScore }
            .thenBy {
                // With no runtime and no budgets, every source gets 0 here, so this tier never
                // separates them.
                if (runtimeMinutes == null && bandwidthBudgets.isEmpty()) 0
                else TvBandwidthPolicy.fit(
                    it.sizeBytes,
                    runtimeMinutes ?: 0,
                    SourceVideoProfile.from(it.label, it.quality, it.videoCodec, it.hdr),
                    bandwidthBudgets[it.provider]
                )
            }
            .thenByDescending { qualityScore(it.label, SourceVideoProfile.from(it.label, it.quality, it.videoCodec, it.hdr), it.sizeBytes) }
            .thenBy { it.rank }
            .thenBy { if (it.sizeBytes > 0L) it.sizeBytes else Long.MAX_VALUE })

    fun automaticSources(
        sources: List<DiscoveredSource>,
        excludedProviders: Set<String> = emptySet(),
        capabilities: PlaybackCapabilities = PlaybackCapabilities.CONSERVATIVE,
        runtimeMinutes: Int? = null,
        bandwidthBudgets: Map<String, Long> = emptyMap()
    ): List<DiscoveredSource> {
        val ranked = rankedSources(
            sources,
            capabilities = capabilities,
            runtimeMinutes = runtimeMinutes,
            bandwidthBudgets = bandwidthBudgets
        )
            .filter { it.provider !in excludedProviders && canAutoPlay(it, capabilities) }
        // Without any release keys there is nothing to group, so the plain ranked order stands.
        if (ranked.none { it.releaseKey != null }) return ranked
        // Providers appear in the order of their best-ranked source, and group index i prefers
        // provider i modulo their count.
        val providerOrder = ranked.map(DiscoveredSource::provider).distinct()
        // A source without a releaseKey forms its own group under its id, and groupBy keeps the
        // groups in first-seen order.
        val groups = ranked
            .groupBy { it.releaseKey ?: it.id }
            .values
            .take(MAX_DISCOVERED_ATTEMPTS / 2)
        // One pick per release group, rotating through providers where an equally good candidate exists.
        val groupPicks = groups.mapIndexed { index, group ->
            val preferredProvider = providerOrder[index % providerOrder.size]
            // Groups keep the ranked order, so the first entry is the group's best candidate.
            val best = group.first()
            // The preferred provider replaces best only if it matches best's language score and
            // its bandwidth fit is no worse. With providers [a, b], group 1 takes b's entry when
            // one qualifies.
            group.firstOrNull { it.provider == preferredProvider && it.languageScore == best.languageScore && TvBandwidthPolicy.fit(it.sizeBytes, runtimeMinutes ?: 0, SourceVideoProfile.from(it.label, it.quality, it.videoCodec, it.hdr), bandwidthBudgets[it.provider]) <= TvBandwidthPolicy.fit(best.sizeBytes, runtimeMinutes ?: 0, SourceVideoProfile.from(best.label, best.quality, best.videoCodec, best.hdr), bandwidthBudgets[best.provider]) }
                ?: best
        }
        // The ids of every source inside the kept groups, including the picks themselves; sources
        // in groups beyond the cap fall to the last tier.
        val groupedIds = groups.flatten().mapTo(mutableSetOf(), DiscoveredSource::id)
        val pickIds = groupPicks.mapTo(mutableSetOf(), DiscoveredSource::id)
        val ordered = groupPicks +
            ranked.filter { it.id in groupedIds && it.id !in pickIds } +
            ranked.filter { it.id !in groupedIds }
        // With bandwidth input, a stable re-sort puts language and fit above the group rotation
        // while keeping that order among ties.
        if (runtimeMinutes == null && bandwidthBudgets.isEmpty()) return ordered
        return ordered.sortedWith(compareByDescending<DiscoveredSource> { it.languageScore }
            .thenBy {
                TvBandwidthPolicy.fit(
                    it.sizeBytes,
                    runtimeMinutes ?: 0,
                    SourceVideoProfile.from(it.label, it.quality, it.videoCodec, it.hdr),
                    bandwidthBudgets[it.provider]
                )
            })
    }

    /**
     * Order matters: "provider_authentication" would hit the broader "authentication" match and
     * STOP if the provider-skip branch came later. A null status or code matches no branch and
     * falls to NEXT_SOURCE.
     */
    fun failureDisposition(status: Int?, code: String?): AutoSourceFailure = when {
        TvPlaybackFailurePolicy.requiresSubscription(status, code) -> AutoSourceFailure.STOP
        code in setOf("provider_authentication", "provider_permission", "provider_plan", "provider_rate_limit") -> AutoSourceFailure.SKIP_PROVIDER
        status in setOf(401, 403, 429) || code in setOf("invalid_source", "invalid_device", "unauthenticated") ||
            code?.contains("authentication") == true || code?.contains("connection") == true ||
            code?.contains("ticket") == true || code?.contains("expired") == true -> AutoSourceFailure.STOP
        else -> AutoSourceFailure.NEXT_SOURCE
    }

    /**
     * Owned files carry only a file name, so both the label check and the profile come from it.
     */
    private fun compatibleOwned(file: LibraryFile, capabilities: PlaybackCapabilities): Boolean =
        compatibleLabel(file.fileName, allowAv1 = true) && capabilities.supports(SourceVideoProfile.from(file.fileName))

    /**
     * Unresolvable files sort first by false, so resolvable ones lead, then those compatible with
     * the device.
     */
    fun rankedOwned(
        files: List<LibraryFile>,
        capabilities: PlaybackCapabilities = PlaybackCapabilities.CONSERVATIVE,
        runtimeMinutes: Int? = null,
        bandwidthBudgets: Map<String, Long> = emptyMap()
    ): List<LibraryFile> = files
        .distinctBy { it.id }
        .sortedWith(compareBy<LibraryFile> { !it.canResolve }
            .thenBy { !compatibleOwned(it, capabilities) }
            .thenByDescending { it.languageScore }
            .thenBy {
                if (runtimeMinutes == null && bandwidthBudgets.isEmpty()) 0
                else TvBandwidthPolicy.fit(
                    it.sizeBytes,
                    runtimeMinutes ?: 0,
                    SourceVideoProfile.from(it.fileName),
                    bandwidthBudgets[it.provider]
                )
            }
            .thenByDescending { qualityScore(it.fileName, SourceVideoProfile.from(it.fileName), it.sizeBytes) }
            .thenBy { if (it.sizeBytes > 0L) it.sizeBytes else Long.MAX_VALUE })

    /**
     * Drops files that cannot resolve, have a negative language score or are incompatible, and
     * keeps the ranked order.
     */
    fun automaticOwned(
        files: List<LibraryFile>,
        capabilities: PlaybackCapabilities = PlaybackCapabilities.CONSERVATIVE,
        runtimeMinutes: Int? = null,
        bandwidthBudgets: Map<String, Long> = emptyMap()
    ): List<LibraryFile> =
        rankedOwned(
            files,
            capabilities = capabilities,
            runtimeMinutes = runtimeMinutes,
            bandwidthBudgets = bandwidthBudgets
        )
            .filter { it.canResolve && it.languageScore >= 0 && compatibleOwned(it, capabilities) }

    fun compatibleLabel(label: String, allowAv1: Boolean = false): Boolean {
        // Underscore is a regex word character, so turning it into a space lets "\b" split tokens
        // like "x_cam".
        val normalized = label.lowercase(Locale.ROOT).replace('_', ' ')
        if (normalized.contains(Regex("\\b(?:cam|hdcam|camrip|hdts|telesync|telecine|workprint|3d|hsbs|sbs|hou|bd3d|sample|trailer|featurette|extras)\\b"))) return false
        // An archive or disc image counts only at the end of the label or before whitespace.
        if (normalized.contains(Regex("\\.(?:iso|zip|rar)(?:$|\\s)"))) return false
        if (!allowAv1 && normalized.contains(Regex("\\bav1\\b"))) return false
        val profile = SourceVideoProfile.from(normalized)
        // Dolby Vision and anything taller than 2160 rows are rejected even when AV1 is allowed.
        return profile.hdr != "dolby-vision" && profile.height <= 2160
    }

    /**
     * Example: a 1080p HEVC WEB-DL scores 300+30+10 = 340. A 50 GB 2160p HEVC remux scores
     * 400+30-55-130 = 245, so it ranks below the 1080p file.
     */
    private fun qualityScore(label: String, profile: SourceVideoProfile, sizeBytes: Long): Int {
        val modern = profile.codec in setOf("h264", "hevc", "av1")
        var score = when {
            profile.height >= 2160 && modern -> 400
            profile.height >= 1080 && profile.height < 2160 -> 300
            profile.height >= 720 && profile.height < 1080 -> 200
            // A 2160 profile without a modern codec reaches this branch and scores below 1080p.
            profile.height >= 2160 -> 150
            profile.height > 0 -> 100
            else -> 0
        }
        if (modern) score += 30
        if (label.contains(Regex("\\b(?:web[ ._-]?(?:dl|rip)|bluray|bdrip)\\b", RegexOption.IGNORE_CASE))) score += 10
        if (profile.hdr == "hdr10") score += 5
        if (label.contains("remux", ignoreCase = true)) score -= 55
        if (sizeBytes > 35_000_000_000L) score -= 130
        return score
    }
}
