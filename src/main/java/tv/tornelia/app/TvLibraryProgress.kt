/*
 * Merges cloud library snapshots with locally saved playback checkpoints into one progress view.
 * project keeps the later cloud copy of each file id, then the latest cloud progress per media
 * key, then the newest valid local checkpoint per key. A checkpoint replaces cloud state only when
 * mayOverlay finds the cloud has not moved past what the checkpoint was recorded against. Local
 * checkpoints are ordered ahead of cloud progress and filtered into at most twelve
 * continue-watching items, and unconfirmed checkpoints mark the view as still waiting for sync.
 */
package tv.tornelia.app

internal object TvLibraryProgress {
    private data class Candidate(
        val item: LibraryFile,
        val localOrder: Long? = null,
    )

    /**
     * Falls back to the file id when the catalog yields no media key, so such files never share a
     * key with other files.
     */
    private fun key(file: LibraryFile): String =
        TvProgressMediaKey.from(file.catalog) ?: "file:${file.id}"

    private fun present(value: String?): String? = value?.takeIf { it.isNotBlank() }

    /**
     * A position, the completed flag, a non-blank session or timestamp, or any sequence counts as
     * cloud progress.
     */
    private fun hasCloudProgress(file: LibraryFile): Boolean =
        file.positionSeconds > 0 ||
            file.completed ||
            present(file.progressSessionId) != null ||
            file.progressSequence != null ||
            present(file.sessionStartedAt) != null ||
            present(file.updatedAt) != null

    /**
     * A positive result means a is later: within one non-blank session with both sequences set,
     * sequence 7 against 5 gives positive; otherwise TvProgressOrder decides from start and update
     * times.
     */
    fun compare(a: LibraryFile, b: LibraryFile): Int {
        val left = a.progressSequence
        val right = b.progressSequence
        if (
            present(a.progressSessionId) != null &&
            a.progressSessionId == b.progressSessionId &&
            left != null &&
            right != null
        ) {
            return left.compareTo(right)
        }
        return TvProgressOrder.compare(
            a.sessionStartedAt,
            a.updatedAt,
            b.sessionStartedAt,
            b.updatedAt,
        )
    }

    private fun mayOverlay(
        record: TvLocalLibraryProgress,
        file: LibraryFile?,
    ): Boolean {
        val checkpoint = record.checkpoint
        // A LOCAL decision allows the overlay before any cloud state is examined.
        if (checkpoint.decision == TvProgressDecision.LOCAL) return true
        val sequence = file?.progressSequence
        if (
            file != null &&
            present(file.progressSessionId) == checkpoint.sessionId &&
            sequence != null
        ) {
            // Same session: the checkpoint wins only with a strictly higher sequence, so 8 beats
            // cloud 7 but 7 does not.
            return checkpoint.sequence > sequence
        }
        // No cloud progress exists for this key, so nothing newer can be overwritten.
        if (file == null) return true
        val baseline = record.baseline
        // Without a known baseline the cloud's starting state cannot be checked, so the cloud
        // keeps precedence.
        if (!baseline.known) return false
        if (
            present(baseline.sessionId) == null &&
            baseline.sequence == null &&
            present(baseline.sessionStartedAt) == null &&
            present(baseline.updatedAt) == null
        ) {
            // An empty baseline only allows the overlay while the cloud has no progress.
            return !hasCloudProgress(file)
        }
        // Every baseline field must equal the cloud's current value after blank-to-null
        // normalisation; any difference means the cloud moved on since the checkpoint was taken.
        return present(file.progressSessionId) == present(baseline.sessionId) &&
            file.progressSequence == baseline.sequence &&
            present(file.sessionStartedAt) == present(baseline.sessionStartedAt) &&
            present(file.updatedAt) == present(baseline.updatedAt)
    }

    fun project(
        items: List<LibraryFile>,
        serverContinue: List<LibraryFile>?,
        localRecords: List<TvLocalLibraryProgress>,
    ): TvLibraryProgressView {
        // Library and continue are snapshots from different moments. Keep the
        // later cloud state for each file.
        val library = linkedMapOf<String, LibraryFile>()
        // A later entry replaces an earlier one only when strictly newer by compare; ties keep the
        // library item over its continue copy.
        items.plus(serverContinue.orEmpty()).forEach { file ->
            library[file.id]
                ?.takeIf { compare(file, it) <= 0 }
                ?: run { library[file.id] = file }
        }
        // Files without cloud progress never enter byKey, so they cannot become cloud continue
        // candidates.
        val byKey = linkedMapOf<String, LibraryFile>()
        library.values
            .forEach { file ->
                if (hasCloudProgress(file)) {
                    byKey[key(file)]
                        ?.takeIf { compare(file, it) <= 0 }
                        ?: run { byKey[key(file)] = file }
                }
            }
        // Overlays go into this copy, while library keeps the cloud state that later lookups read.
        val projectedItems = library.toMutableMap()
        val accepted = byKey.mapValuesTo(linkedMapOf()) { (_, value) ->
            Candidate(value)
        }
        val latestLocal = linkedMapOf<String, TvLocalLibraryProgress>()
        localRecords.forEach { record ->
            val checkpoint = record.checkpoint
            if (!checkpoint.valid()) return@forEach
            val server = library[checkpoint.itemId]
                ?: record.item?.takeIf { it.id == checkpoint.itemId }
            val progressKey = checkpoint.mediaKey ?: server?.let { key(it) } ?: "file:${checkpoint.itemId}"
            // Per key the higher localOrder wins; equal orders keep the record seen first.
            latestLocal[progressKey]
                ?.takeIf { checkpoint.localOrder <= it.checkpoint.localOrder }
                ?: run { latestLocal[progressKey] = record }
        }
        var hasLocalProgress = false
        var needsReconciliation = false
        latestLocal.values.forEach { record ->
            val checkpoint = record.checkpoint
            if (record.item != null && record.item.id != checkpoint.itemId) return@forEach
            val server = library[checkpoint.itemId]
            val restored = record.item
            val file = server ?: restored ?: return@forEach
            // When the cloud file has no media key but the restored item carries the checkpoint's
            // key, its catalog is borrowed so the key check below passes; restored is non-null
            // whenever this branch copies.
            val enrichedFile = file.takeIf {
                TvProgressMediaKey.from(it.catalog) == null &&
                    restored?.let { item ->
                        TvProgressMediaKey.from(item.catalog)
                    } == checkpoint.mediaKey &&
                    checkpoint.mediaKey != null
            }?.copy(catalog = restored!!.catalog)
                ?: file
            val fileMediaKey = TvProgressMediaKey.from(enrichedFile.catalog)
            // A checkpoint bound to a media key is dropped if the file resolves to a different
            // key.
            if (
                checkpoint.mediaKey != null &&
                fileMediaKey != checkpoint.mediaKey
            ) {
                return@forEach
            }
            val progressKey = checkpoint.mediaKey ?: key(enrichedFile)
            // The base is the newer of the cloud candidate for this key and the file's own cloud
            // progress, or null when neither exists.
            val base = listOfNotNull(byKey[progressKey], server?.takeIf { hasCloudProgress(it) })
                .maxWithOrNull(::compare)
            if (mayOverlay(record, base)) {
                // Milliseconds truncate to whole seconds, so 65 900 ms gives 65; a 400 ms duration
                // becomes 0 and is raised to 1.
                val projected = enrichedFile.copy(
                    positionSeconds = checkpoint.positionMs / 1000,
                    durationSeconds = (checkpoint.durationMs / 1000).coerceAtLeast(1L),
                    completed = checkpoint.completed,
                )
                projectedItems[checkpoint.itemId] = projected
                // The local checkpoint replaces any cloud candidate for the same file.
                accepted.entries.removeAll { it.value.item.id == checkpoint.itemId }
                accepted[progressKey] = Candidate(
                    item = projected,
                    localOrder = checkpoint.localOrder,
                )
                if (!record.confirmed) {
                    needsReconciliation = true
                }
                hasLocalProgress = true
            }
        }

        // Local checkpoints first, newest first; then cloud progress, newest first.
        val continueCandidates = accepted.values
            .sortedWith { left, right ->
                when {
                    // Between two local candidates the higher localOrder sorts first.
                    left.localOrder != null && right.localOrder != null ->
                        right.localOrder.compareTo(left.localOrder)
                    left.localOrder != null -> -1
                    right.localOrder != null -> 1
                    else -> compare(right.item, left.item)
                }
            }
            .map(Candidate::item)
        // Only items past 5 seconds, unfinished, with positive duration and resolvable are kept,
        // up to 12; canonicalProgress keeps the full sorted list.
        val continueItems = continueCandidates.asSequence()
            .filter { it.positionSeconds > 5 && it.durationSeconds > 0 && !it.completed && it.canResolve }
            .take(12)
            .toList()

        return TvLibraryProgressView(
            items = projectedItems.values.toList(),
            continueWatching = continueItems,
            hasLocalProgress = hasLocalProgress,
            waitingForSync = needsReconciliation,
            canonicalProgress = continueCandidates,
        )
    }
}
