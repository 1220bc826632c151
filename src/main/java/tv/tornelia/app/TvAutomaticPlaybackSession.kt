/*
 * Tracks one automatic playback run for a single catalog key, capping and de-duplicating owned
 * files and discovered sources before they are tried. Callers check with canTry*, claim with
 * take*, then report with resolved or markFailed, while seed* claims and resolves in one call. A
 * failed item id blocks both new owned tries and later resolution.
 */
package tv.tornelia.app

class TvAutomaticPlaybackSession(val mediaKey: String) {
    private val attemptedOwned = mutableSetOf<String>()
    private val attemptedDiscovered = mutableSetOf<DiscoveryFingerprint>()
    private val failedItems = mutableSetOf<String>()

    var ownedAttempts = 0
        private set
    var discoveredAttempts = 0
        private set
    var resolvedItemId: String? = null
        private set

    init {
        // require throws IllegalArgumentException here, so every later key comparison is made
        // against a checked key.
        require(TvProgressMediaKey.valid(mediaKey)) { "An exact catalog identity is required." }
    }

    fun canTryOwned(file: LibraryFile): Boolean {
        // At most two owned files are tried per session.
        return ownedAttempts < SourceSelectionPolicy.MAX_OWNED_ATTEMPTS &&
            file.id.isNotBlank() &&
            file.canResolve &&
            file.id !in attemptedOwned &&
            file.id !in failedItems &&
            (file.catalog == null || TvProgressMediaKey.from(file.catalog) == mediaKey)
    }

    fun takeOwned(file: LibraryFile): Boolean {
        // Checking again here means a duplicate or over-limit claim returns false and leaves the
        // counters unchanged.
        if (!canTryOwned(file)) return false
        attemptedOwned += file.id
        ownedAttempts++
        return true
    }

    fun canTryDiscovered(source: DiscoveredSource): Boolean {
        // At most eight discovered sources are tried per session.
        return discoveredAttempts < SourceSelectionPolicy.MAX_DISCOVERED_ATTEMPTS &&
            source.id.isNotBlank() &&
            source.provider.isNotBlank() &&
            fingerprint(source) !in attemptedDiscovered
    }

    fun takeDiscovered(source: DiscoveredSource): Boolean {
        if (!canTryDiscovered(source)) return false
        attemptedDiscovered += fingerprint(source)
        discoveredAttempts++
        return true
    }

    fun resolved(item: LibraryFile): Boolean {
        if (!acceptsResolved(item)) return false
        resolvedItemId = item.id
        return true
    }

    fun markFailed(itemId: String) {
        if (itemId.isNotBlank()) failedItems += itemId
    }

    fun seedOwned(file: LibraryFile): Boolean {
        if (!acceptsResolved(file)) return false
        // A file that was already claimed is not counted again, so seeding after takeOwned does
        // not use up a second attempt.
        val allowed = file.id in attemptedOwned || takeOwned(file)
        return allowed && resolved(file)
    }

    fun seedDiscovered(source: DiscoveredSource, item: LibraryFile): Boolean {
        if (!acceptsResolved(item)) return false
        val allowed = fingerprint(source) in attemptedDiscovered || takeDiscovered(source)
        return allowed && resolved(item)
    }

    private fun acceptsResolved(item: LibraryFile): Boolean {
        // Resolution ignores the attempt caps, but the item's catalog key must equal the session
        // key.
        return item.id.isNotBlank() &&
            item.id !in failedItems &&
            TvProgressMediaKey.from(item.catalog) == mediaKey
    }

    private fun fingerprint(source: DiscoveredSource): DiscoveryFingerprint {
        // A release key identifies the source on its own; otherwise the descriptive fields are compared.
        val release = source.releaseKey
        // Without a release key, providers " Prov" and "prov" with labels "Movie.2020_1080p" and
        // "movie 2020 1080p" match if size, quality, codec and HDR also match.
        return DiscoveryFingerprint(
            provider = source.provider.trim().lowercase(),
            label = release?.let { "release:$it" } ?: source.label
                .lowercase()
                .replace(Regex("[\\s._-]+"), " ")
                .trim(),
            sizeBytes = if (release != null) 0L else source.sizeBytes.coerceAtLeast(0),
            quality = if (release != null) 0 else source.quality.coerceAtLeast(0),
            codec = if (release != null) "" else (source.videoCodec ?: "").trim().lowercase(),
            hdr = if (release != null) "" else (source.hdr ?: "").trim().lowercase(),
        )
    }

    private data class DiscoveryFingerprint(
        val provider: String,
        val label: String,
        val sizeBytes: Long,
        val quality: Int,
        val codec: String,
        val hdr: String,
    )
}
