/*
 * Resolves the next episode of a TV title into a TvPreparedEpisode. It fetches candidates and
 * keeps the automatically chosen owned files that match the episode's media key. Discovery runs
 * only when no owned file exists, its language calls for discovery or its size does not fit the
 * bandwidth budget. Each request goes through send, and the whole run shares one 25 s deadline.
 */
package tv.tornelia.app

import org.json.JSONObject

internal class TvNextEpisodePreparation(
    private val post: (String, JSONObject) -> JSONObject,
    private val now: () -> Long,
    private val checkActive: () -> Unit
) {
    companion object {
        const val CONTINUATION_REQUEST_TIMEOUT_MS = 25_000L
        const val AUTOMATIC_ATTEMPT_LIMIT = 2
    }

    fun prepare(
        target: TvEpisodeTarget,
        capabilities: PlaybackCapabilities,
        budgets: Map<String, Long>
    ): TvPreparedEpisode {
        val requestedEpisode = target.episode
        val title = target.title
        // The episode id must match the title: title "abc", season 2, episode 5 needs id
        // "abc-s2-e5"; otherwise an IllegalArgumentException is thrown before any request.
        require(
            title.type == "tv" &&
                requestedEpisode.id == "${title.id}-s${requestedEpisode.season}-e${requestedEpisode.number}"
        )
        val mediaKey = requireNotNull(
            TvProgressMediaKey.of(
                title.id,
                title.type,
                requestedEpisode.season,
                requestedEpisode.number
            )
        )
        // Every request checks that less than 25 s have passed since this start time.
        val startedAt = now()
        // Checking again after post means a response that arrives after cancellation or the
        // deadline is thrown away, not used.
        fun send(path: String, body: JSONObject): JSONObject {
            checkStillActive(startedAt)
            val response = post(path, body)
            checkStillActive(startedAt)
            return response
        }
        val candidateBody = JSONObject()
            .put("titleId", title.id)
            .put("kind", "episode")
            .put("seasonNumber", requestedEpisode.season)
            .put("episodeNumber", requestedEpisode.number)

        val candidates = send("/api/tv/candidates", candidateBody)
        // A zero or negative episode runtime falls back to the title's runtime for ranking and
        // bandwidth fit.
        val runtime = requestedEpisode.runtime.takeIf { it > 0 } ?: title.runtime
        // Owned files without catalog data are kept; those with catalog data must map to the same
        // media key.
        val owned = SourceSelectionPolicy.automaticOwned(
            candidates.optJSONArray("items").objects().map(LibraryFile::from),
            capabilities,
            runtime,
            budgets
        ).filter { it.catalog == null || TvProgressMediaKey.from(it.catalog) == mediaKey }
        // A present preferences object without the flag means true; a missing object means false.
        val preferDubbed =
            candidates.optJSONObject("playbackPreferences")?.optBoolean("preferDubbedAudio", true) ?: false
        // This value has owned files and no selected source, and it is returned as is when
        // discovery is skipped or allowed to fail.
        var prepared = TvPreparedEpisode(mediaKey, startedAt, owned, null, preferDubbed)
        val firstOwned = owned.firstOrNull()
        if (firstOwned == null ||
            SourceSelectionPolicy.discoverForLanguage(
                firstOwned.languageScore,
                preferDubbed,
                null
            ) ||
            TvBandwidthPolicy.fit(
                firstOwned.sizeBytes,
                runtime,
                SourceVideoProfile.from(firstOwned.fileName),
                budgets[firstOwned.provider]
            ) != 0
        ) {
            val discovery = try {
                send("/api/tv/discover", candidateBody)
            } catch (error: Exception) {
                // Checking first lets a cancellation or timeout take precedence over the discovery
                // error.
                checkStillActive(startedAt)
                if (TvPlaybackFailurePolicy.permitsAlternate(error)) {
                    return prepared
                }
                throw error
            }
            prepared = prepared.copy(
                sources = discovery.optJSONArray("sources").objects().map(DiscoveredSource::from)
            )
            val skippedProviders = mutableSetOf<String>()
            // The limit is applied before provider skipping, so a skipped source still uses one of
            // the two attempts and no third source is tried.
            for (source in prepared.rankedSources(capabilities, runtime, budgets).take(AUTOMATIC_ATTEMPT_LIMIT)) {
                if (source.provider in skippedProviders) continue
                try {
                    val response = send("/api/tv/discovery/prepare", JSONObject().put("sourceId", source.id))
                    // Any other state moves on to the next source without an error.
                    if (response.optString("state") == "ready") {
                        return prepared.copy(selectedSourceId = source.id)
                    }
                } catch (error: Exception) {
                    checkStillActive(startedAt)
                    val failureStatus = (error as? ApiFailure)?.status
                    val failureCode = (error as? ApiFailure)?.code
                    when (SourceSelectionPolicy.failureDisposition(failureStatus, failureCode)) {
                        AutoSourceFailure.STOP -> throw error
                        AutoSourceFailure.SKIP_PROVIDER -> skippedProviders += source.provider
                        // A 404 with NEXT_SOURCE ends the loop; other NEXT_SOURCE failures try the
                        // next source.
                        AutoSourceFailure.NEXT_SOURCE -> if (failureStatus == 404) break
                    }
                }
            }
        }
        // Reached when no attempt became ready, so discovered sources are returned without a
        // selected source id.
        return prepared
    }

    private fun checkStillActive(startedAt: Long) {
        checkActive()
        val current = now()
        // A clock that moved backwards also cancels; started at 10 000 and now 35 000 gives 25
        // 000, which reaches the limit.
        if (
            current < startedAt ||
            current - startedAt >= CONTINUATION_REQUEST_TIMEOUT_MS
        ) throw TvRequestCancelledException()
    }

}
