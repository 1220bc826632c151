/*
 * Builds a cached media library from a debrid provider's downloads and torrents, turns a library
 * item into a checked download URL, and prepares a discovered torrent by adding a magnet,
 * selecting one file and resolving it once downloaded. Three monitors guard separate state:
 * libraryLock covers the cached library and the validated credential version, preparationLock
 * covers the remembered torrent ids, and resolutionLock serializes resolve. Each provider write
 * records an intent in a per-connection ledger at the moment the write starts, so a later call can
 * find what an interrupted write created, or fail with provider_write_uncertain instead of writing
 * twice. prepare calls validate, may call create and selectFiles, then calls resolve and finally
 * drops the cached library.
 */
package tv.tornelia.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.text.Normalizer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * The clock and the ledger factory are constructor parameters, so every expiry check and every
 * ledger goes through them.
 */
internal class RdRepository(
    private val api: RdApiClient = RdApiClient(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val ledgerFactory: (RdDeviceCredential) -> RdWriteLedger = { RdWriteLedger.memory() }
) {
    // A remembered provider torrent id, valid until the given epoch-millisecond time.
    private class Asset(val id: String, val until: Long)
    // A built library tagged with the credential version it was built for and an expiry time.
    private class CachedLibrary(val version: String, val until: Long, val result: RdLibrary)
    private val libraryLock = Any()
    private val preparationLock = Any()
    private val resolutionLock = Any()
    private var cachedLibrary: CachedLibrary? = null
    // The credential version whose user check last succeeded; validate makes no request while it
    // is unchanged.
    private var validatedVersion: String? = null
    // Keyed by the plan hash computed in prepare; insertion order decides which entry remember
    // evicts first.
    private val assets = linkedMapOf<String, Asset>()
    // Keyed by "connectionId|version", so a new credential version gets a separate ledger.
    private val ledgers = linkedMapOf<String, RdWriteLedger>()

    // Locks on the map itself, not on one of the three monitors. When a new scope arrives and four
    // ledgers already exist, the oldest inserted one is removed before getOrPut stores the new
    // one, so the map never holds more than four. Example: with A, B, C and D held, asking for E
    // drops A and keeps B, C, D and E.
    private fun ledger(credential: RdDeviceCredential): RdWriteLedger = synchronized(ledgers) {
        val scope = "${credential.connectionId}|${credential.version}"
        ledgers.getOrPut(scope) {
            ledgerFactory(credential).also { if (ledgers.size >= 4) ledgers.remove(ledgers.keys.first()) }
        }
    }

    // Takes the two monitors one after the other, never both at once, so clear cannot deadlock
    // with a call that holds one of them.
    fun clear() {
        synchronized(libraryLock) {
            cachedLibrary = null
            validatedVersion = null
        }
        synchronized(preparationLock) { assets.clear() }
    }

    // Asks the user endpoint at most once per credential version. It holds libraryLock, which
    // resolve and prepare take after their own monitor; library already holds it, and Kotlin's
    // synchronized can be re-entered by the same thread.
    @Throws(IOException::class, JSONException::class, ApiFailure::class, TvRequestCancelledException::class)
    private fun validate(
        credential: RdDeviceCredential,
        scope: TvRequestScope?,
        allowed: () -> Boolean
    ) {
        synchronized(libraryLock) {
            if (validatedVersion == credential.version) return
            objectValue(api.request(credential, "user", scope = scope, allowed = allowed)).run {
                // Each read throws if its value is missing or malformed, so a bad response leaves
                // validatedVersion unchanged and the next call checks again.
                requireId(opt(""))
                getString("username")
                getString("type")
            }
            validatedVersion = credential.version
        }
    }

    // Holds libraryLock for the whole build, so a concurrent caller waits and then usually gets
    // the cached copy instead of fetching again.
    fun library(credential: RdDeviceCredential, scope: TvRequestScope?, allowed: () -> Boolean): RdLibrary {
        synchronized(libraryLock) {
            // Cancellation and a changed connection are checked before the cache is consulted, so
            // a stale caller gets no data at all.
            scope?.throwIfCancelled()
            if (!allowed()) throw ApiFailure(401, "connection_changed")
            // A hit needs the same credential version and an unexpired entry; a deep copy is
            // returned so callers cannot change the cached items.
            cachedLibrary?.takeIf { it.version == credential.version && it.until > now() }?.let { return copy(it.result) }
            validate(credential, scope, allowed)
            // The two limits here are the same counts that later mark the library as truncated
            // when a listing reaches them.
            val downloads = arrayValue(api.request(credential, "downloads", query = mapOf("limit" to "500"), scope = scope, allowed = allowed))
            val torrents = arrayValue(api.request(credential, "torrents", query = mapOf("limit" to "50"), scope = scope, allowed = allowed))
            // A download maps to one item with file part "0"; entries whose filename fails isMedia
            // are dropped.
            val items = objects(downloads).mapNotNull { item ->
                val name = item.getString("filename").takeIf(::isMedia) ?: return@mapNotNull null
                item(credential, "rd-download", requireId(item.opt("")), "0", name, item.bytes("filesize"), false)
            }.toMutableList()
            var partial = false
            // Only torrents listed as downloaded are expanded. Each one costs a detail request,
            // run on the shared pool of four threads.
            objects(torrents).filter { it.optString("status") == "downloaded" }.take(50).also { directories ->
                val pending = directories.map { directory ->
                    detailExecutor.submit<List<JSONObject>> {
                        val id = requireId(directory.opt(""))
                        val detail = objectValue(api.request(credential, "torrents/info/$id", scope = scope, allowed = allowed))
                        // A detail that reports another id or a status other than downloaded
                        // yields no items rather than an error.
                        if (requireId(detail.opt("")) != id || detail.optString("status") != "downloaded") return@submit emptyList()
                        val files = objects(detail.getJSONArray("files"))
                        val selected = files.filter { it.optInt("selected") == 1 }
                        // resolve pairs the n-th selected file with the n-th link, so when the
                        // counts differ every item of that torrent is marked unavailable. Example:
                        // 3 selected files and 2 links make all three items unavailable.
                        val links = detail.getJSONArray("links").length()
                        selected.filter { isMedia(it.getString("path")) }.map { file ->
                            item(credential, "rd-torrent", id, requireId(file.opt("")), file.getString("path"), file.bytes("bytes"), selected.size != links)
                        }
                    }
                }
                // Results are gathered in submission order. The finally block cancels every
                // future, which has no effect on finished ones and stops the rest when an auth
                // failure ends the loop early.
                try {
                    pending.forEach { handle ->
                        try {
                            items += handle.get()
                        } catch (exception: ExecutionException) {
                            // A cancelled scope wins over classifying the failure.
                            scope?.throwIfCancelled()
                            val cause = exception.cause
                            // Authentication, permission and rate-limit failures abort the whole
                            // library; any other failed torrent only sets partial.
                            if (
                                cause is ApiFailure &&
                                (cause.status in setOf(401, 403, 429) || cause.code == "provider_authentication")
                            ) {
                                throw cause
                            }
                            partial = true
                        }
                    }
                } finally {
                    pending.forEach { it.cancel(true) }
                }
            }
            // Checked again because the connection can change while the detail requests run.
            scope?.throwIfCancelled()
            if (!allowed()) throw ApiFailure(401, "connection_changed")
            // Keeps items in order until 500 are taken or the serialized size, counting one extra
            // byte per item, would pass 450,000. Example: items of 1,000 bytes count 1,001 each;
            // after 449 items the total is 449,449, and the 450th would make it 450,450, so 449
            // items are kept.
            var bytes = 0
            val bounded = mutableListOf<JSONObject>()
            for (item in items) {
                val size = item.toString().toByteArray().size + 1
                if (bounded.size >= 500) break
                bytes += size
                if (bytes > 450_000) break
                bounded += item
            }
            // Truncated when either listing reached its limit or the bound dropped items. The
            // cache keeps the built object for 60 seconds while the caller gets a copy.
            return copy(
                RdLibrary(
                    bounded,
                    sequenceOf(downloads.length() >= 500, torrents.length() >= 50, bounded.size < items.size).any { it },
                    partial
                ).also { cachedLibrary = CachedLibrary(credential.version, now() + 60_000, it) }
            )
        }
    }

    // Serialized by resolutionLock. It re-reads the provider state for the referenced item, then
    // calls unrestrict at most once per recorded intent and returns the checked URL with a MIME
    // type.
    fun resolve(
        credential: RdDeviceCredential,
        itemId: String,
        scope: TvRequestScope?,
        allowed: () -> Boolean,
        beforeMutation: () -> Unit = {}
    ): RdReady = synchronized(resolutionLock) {
        validate(credential, scope, allowed)
        // reference rejects ids that are malformed or belong to another connection with 404.
        val source = reference(itemId, credential)
        val file: String
        val item: JSONObject
        // A download is found again by id in a fresh listing; its file part must be "0".
        if (source[1] == "rd-download") {
            val download = objects(
                arrayValue(api.request(credential, "downloads", query = mapOf("limit" to "500"), scope = scope, allowed = allowed))
            ).firstOrNull { requireId(it.opt("")) == source[2] } ?: throw ApiFailure(404, "item_not_found")
            if (source[3] != "0") throw ApiFailure(404, "item_not_found")
            val name = download.getString("filename").takeIf(::isMedia) ?: throw ApiFailure(404, "item_not_found")
            item = item(credential, "rd-download", source[2], "0", name, download.bytes("filesize"), false)
            file = download.getString("link")
        } else {
            // A torrent must still appear as downloaded in the listing before its detail is read.
            val torrent = objects(
                arrayValue(api.request(credential, "torrents", query = mapOf("limit" to "50"), scope = scope, allowed = allowed))
            ).firstOrNull { requireId(it.opt("")) == source[2] && it.optString("status") == "downloaded" }
                ?: throw ApiFailure(404, "item_not_found")
            val detail = objectValue(api.request(credential, "torrents/info/${source[2]}", scope = scope, allowed = allowed))
            // Only selected files are indexed, because links follow the order of the selected
            // files.
            val files = objects(detail.getJSONArray("files")).filter { it.optInt("selected") == 1 }
            val index = files.indexOfFirst { requireId(it.opt("")) == source[3] }
            val links = detail.getJSONArray("links")
            // The detail must match the id and status, contain the file, and have one link per
            // selected file; anything else gives 409 source_unavailable.
            if (
                requireId(detail.opt("")) != source[2] ||
                detail.optString("status") != "downloaded" ||
                index < 0 ||
                files.size != links.length()
            ) {
                throw ApiFailure(409, "source_unavailable")
            }
            val selected = files[index]
            val name = selected.getString("path").takeIf(::isMedia) ?: throw ApiFailure(409, "source_unavailable")
            item = item(credential, source[1], source[2], source[3], name, selected.bytes("bytes"), false)
            file = links.getString(index)
        }
        val ledger = ledger(credential)
        // The hash of the link is part of the intent id, so a new link for the same item starts a
        // fresh intent.
        val intentId = RdWriteLedger.hash("${credential.connectionId}|${credential.version}|$itemId|${RdWriteLedger.hash(file)}")
        // A recorded intent means an earlier unrestrict may already have reached the provider.
        if (ledger.get(intentId) != null) {
            // Recovery looks for exactly one download with this link, the same file name and a
            // non-blank download URL; none or several found means the outcome cannot be decided.
            val duplicate = objects(
                arrayValue(api.request(credential, "downloads", query = mapOf("limit" to "500"), scope = scope, allowed = allowed))
            ).filter {
                it.optString("link") == file &&
                    sameName(it.optString("filename"), item.getString("fileName")) &&
                    it.optString("download").isNotBlank()
            }
            if (duplicate.size != 1) throw ApiFailure(409, "provider_write_uncertain")
            // The recovered result is returned without a second unrestrict, and the intent is then
            // cleared.
            return RdReady(item, safeUrl(duplicate[0].getString("download"), credential.key), mime(item.getString("container")))
                .also { ledger.remove(intentId) }
        }
        // onWriteStarted stores the intent as the write begins, so any failure after that point
        // leaves it in the ledger.
        val unrestricted = try {
            objectValue(
                api.request(
                    credential = credential,
                    path = "unrestrict/link",
                    form = mapOf("link" to file),
                    scope = scope,
                    allowed = allowed,
                    beforeMutation = beforeMutation,
                    onWriteStarted = { ledger.put(intentId, RdWriteIntent("link", intentId)) }
                )
            )
        } catch (exception: Exception) {
            // Failures are sorted in order: a ledger conflict becomes uncertain, a ledger error
            // propagates, and an explicit provider denial means nothing was written, so its intent
            // is dropped.
            if (exception is RdWriteLedgerConflict) throw ApiFailure(409, "provider_write_uncertain")
            if (exception is RdWriteLedgerException) throw exception
            if (exception.explicitDenial()) ledger.remove(intentId)
            // Cancellation and auth or rate-limit failures propagate unchanged, even if the intent
            // is kept.
            if (exception is TvRequestCancelledException || (exception is ApiFailure && exception.status in setOf(401, 403, 429))) throw exception
            // A remaining intent means the write began and may have reached the provider; with
            // none left, the original failure is rethrown.
            if (ledger.get(intentId) != null) throw ApiFailure(409, "provider_write_uncertain")
            throw exception
        }
        // The provider's filename must match the item name, or the link led somewhere else.
        if (!sameName(unrestricted.getString("filename"), item.getString("fileName"))) throw ApiFailure(409, "source_mismatch")
        return RdReady(item, safeUrl(unrestricted.getString("download"), credential.key), mime(item.getString("container")))
            .also { ledger.remove(intentId) }
    }

    // Finds or creates the plan's torrent, selects its one target file and resolves it. It returns
    // null while the torrent lists no files yet or is not downloaded. All state in assets is
    // touched only under preparationLock.
    fun prepare(
        credential: RdDeviceCredential,
        plan: RdDiscoveryPlan,
        scope: TvRequestScope?,
        allowed: () -> Boolean,
        beforeMutation: () -> Unit = {}
    ): RdReady? = synchronized(preparationLock) {
        scope?.throwIfCancelled()
        if (!allowed()) throw ApiFailure(401, "connection_changed")
        // A plan built under another connection or credential version is refused before any
        // request.
        if (plan.connectionId != credential.connectionId || plan.version != credential.version) {
            throw ApiFailure(409, "source_connection_changed")
        }
        validate(credential, scope, allowed)
        // Hashes the plan's identity fields into one key; missing season and episode numbers
        // become -1. This key names the assets entry and the selection intents.
        val id = RdWriteLedger.hash(JSONArray(listOf(
            credential.connectionId, credential.version, plan.hash, plan.fileIndex, plan.fileName,
            plan.target.optString("title"), plan.target.optInt("year"), plan.target.optString("type"),
            plan.target.optInt("seasonNumber", -1), plan.target.optInt("episodeNumber", -1)
        )).toString())
        val ledger = ledger(credential)
        // Computed like create's intent id, so an unfinished magnet add for this hash is found
        // here.
        val magnetIntentId = RdWriteLedger.hash("${credential.connectionId}|${credential.version}|${plan.hash}")
        // Recover the torrent created by an interrupted magnet add: it is the one not known before the write.
        ledger.get(magnetIntentId)?.let { intent ->
            val created = matchingAssets(credential, plan.hash, scope, allowed)
                .filter { RdWriteLedger.hash(requireId(it.opt(""))) !in intent.knownIds }
            if (created.size != 1) throw ApiFailure(409, "provider_write_uncertain")
            remember(intent.operation, requireId(created[0].opt("")))
            ledger.remove(magnetIntentId)
        }
        // The ledger is searched only without a fresh remembered torrent, using find with the same
        // two values that selection intents are written with below.
        val pending = assets[id].let {
            if (it != null && it.until > now()) emptyList<RdWriteIntent>() else ledger.find("selection", id)
        }
        if (pending.isNotEmpty()) {
            // Selection intents store the hashed torrent id, so the torrent named by a pending
            // intent is found by comparing hashes.
            val recovered = matchingAssets(credential, plan.hash, scope, allowed)
                .filter { asset -> pending.any { RdWriteLedger.hash(requireId(asset.opt(""))) in it.knownIds } }
            if (recovered.size != 1) throw ApiFailure(409, "provider_write_uncertain")
            remember(id, requireId(recovered[0].opt("")))
        }
        // Expired entries are purged before the lookup below.
        assets.entries.removeAll { it.value.until <= now() }
        // Prefers the remembered id, then the first listed torrent with this hash, and only then
        // creates one. Remembering again renews the 15-minute expiry.
        val assetId = assets[id]?.id ?: (matchingAssets(credential, plan.hash, scope, allowed).firstOrNull()
            ?.let { requireId(it.opt("")) }
            ?: create(credential, plan.hash, scope, allowed, beforeMutation, id, emptySet(), ledger)).also { remember(id, it) }
        var asset = assetId
        // Reads whatever asset holds at call time, so after a new torrent replaces it, later reads
        // follow the new one. An id or hash mismatch, compared without case, forgets the mapping.
        fun read() = objectValue(api.request(credential, "torrents/info/$asset", scope = scope, allowed = allowed))
            .also {
                if (requireId(it.opt("")) != asset || !it.optString("hash").equals(plan.hash, true)) {
                    assets.remove(id)
                    throw ApiFailure(409, "source_mismatch")
                }
            }
        var detail = read()
        // These statuses end the attempt and forget the mapping, so the next call searches again.
        if (detail.optString("status") in setOf("magnet_error", "error", "virus", "dead")) {
            assets.remove(id)
            throw ApiFailure(409, "source_unavailable")
        }
        if ((detail.optJSONArray("files")?.length() ?: 0) == 0) return null
        var selected = select(detail.getJSONArray("files"), credential, asset, plan)
        // The fourth reference part is the provider's file id.
        var sourceFileId: String = reference(selected.getString(""), credential)[3]
        val selectionOperation = RdWriteLedger.hash("${credential.connectionId}|${credential.version}|$asset|$sourceFileId")
        // A leftover selection intent for this torrent and file counts as done only if the file is
        // now selected.
        if (ledger.get(selectionOperation) != null) {
            if (objects(detail.getJSONArray("files")).none { requireId(it.opt("")) == sourceFileId && it.optInt("selected") == 1 }) {
                throw ApiFailure(409, "provider_write_uncertain")
            }
            ledger.remove(selectionOperation)
        }
        // Once a torrent has left file selection without our file, it cannot be changed, so a
        // second torrent is created. Its intent records the torrents already present, so recovery
        // can tell them apart.
        if (
            detail.optString("status") != "waiting_files_selection" &&
            objects(detail.getJSONArray("files")).none { requireId(it.opt("")) == sourceFileId && it.optInt("selected") == 1 }
        ) {
            val previousAssetId = asset
            val known = matchingAssets(credential, plan.hash, scope, allowed).map { requireId(it.opt("")) }.toSet()
            asset = create(credential, plan.hash, scope, allowed, beforeMutation, id, known, ledger)
            remember(id, asset)
            // Getting back the same id means the provider reused the torrent, and the file stays
            // unavailable.
            if (asset == previousAssetId) throw ApiFailure(409, "source_unavailable")
            detail = read()
            if ((detail.optJSONArray("files")?.length() ?: 0) == 0) return null
            selected = select(detail.getJSONArray("files"), credential, asset, plan)
            sourceFileId = reference(selected.getString(""), credential)[3]
        }
        // Recomputed because the torrent id may have changed above.
        val selectionOperationId = RdWriteLedger.hash("${credential.connectionId}|${credential.version}|$asset|$sourceFileId")
        val alreadySelected = objects(detail.getJSONArray("files"))
            .any { requireId(it.opt("")) == sourceFileId && it.optInt("selected") == 1 }
        when {
            ledger.get(selectionOperationId) != null -> {
                if (!alreadySelected) throw ApiFailure(409, "provider_write_uncertain")
                ledger.remove(selectionOperationId)
            }
            // Selects only while the provider is waiting for a selection and the file is not yet
            // selected; other states fall through to the status check.
            detail.optString("status") == "waiting_files_selection" && !alreadySelected -> {
                try {
                    api.request(
                        credential = credential,
                        path = "torrents/selectFiles/$asset",
                        form = mapOf("files" to sourceFileId),
                        scope = scope,
                        allowed = allowed,
                        beforeMutation = beforeMutation,
                        onWriteStarted = {
                            ledger.put(selectionOperationId, RdWriteIntent("selection", id, setOf(RdWriteLedger.hash(asset))))
                        }
                    )
                    // Cleared only after the request returned; the catch below sorts failures the
                    // same way resolve does.
                    ledger.remove(selectionOperationId)
                } catch (exception: Exception) {
                    if (exception is RdWriteLedgerConflict) throw ApiFailure(409, "provider_write_uncertain")
                    if (exception is RdWriteLedgerException) throw exception
                    if (exception.explicitDenial()) ledger.remove(selectionOperationId)
                    if (exception is TvRequestCancelledException || (exception is ApiFailure && exception.status in setOf(401, 403, 429))) throw exception
                    if (ledger.get(selectionOperationId) != null) throw ApiFailure(409, "provider_write_uncertain")
                    throw exception
                }
                // Re-read so the status check below sees the state after selection.
                detail = read()
            }
        }
        // Not downloaded yet gives null, with the mapping kept for the next call.
        if (detail.optString("status") != "downloaded") return null
        val file = objects(detail.getJSONArray("files")).firstOrNull {
            requireId(it.opt("")) == sourceFileId && it.optInt("selected") == 1
        }
        // The file must still be selected and carry the planned name.
        if (
            file == null ||
            !sameName(file.getString("path"), selected.getString("fileName"))
        ) {
            throw ApiFailure(409, "source_unavailable")
        }
        // Takes resolutionLock while preparationLock is held, and uses the selected item's
        // reference id.
        val resolved = resolve(credential, selected.getString(""), scope, allowed, beforeMutation)
        if (!sameName(resolved.item.getString("fileName"), selected.getString("fileName")) || !resolved.item.identity(plan)) {
            throw ApiFailure(409, "source_mismatch")
        }
        // Clears the magnet intent and the cached library, so the next library call fetches again.
        ledger.remove(magnetIntentId)
        return synchronized(libraryLock) { cachedLibrary = null; resolved }
    }

    // Only the first 50 listed torrents are searched; the hash is compared without case.
    private fun matchingAssets(
        credential: RdDeviceCredential,
        hash: String,
        scope: TvRequestScope?,
        allowed: () -> Boolean
    ): List<JSONObject> =
        objects(arrayValue(api.request(credential, "torrents", query = mapOf("limit" to "50"), scope = scope, allowed = allowed)))
            .filter { it.optString("hash").equals(hash, true) }

    // Refuses when an intent for this hash is already recorded, since an earlier add may have
    // succeeded. It returns the id from the provider's response.
    private fun create(
        credential: RdDeviceCredential,
        hash: String,
        scope: TvRequestScope?,
        allowed: () -> Boolean,
        beforeMutation: () -> Unit,
        operation: String,
        knownIds: Set<String>,
        ledger: RdWriteLedger
    ): String {
        val intentId = RdWriteLedger.hash("${credential.connectionId}|${credential.version}|$hash")
        if (ledger.get(intentId) != null) throw ApiFailure(409, "provider_write_uncertain")
        return try {
            requireId(
                objectValue(
                    api.request(
                        credential = credential,
                        path = "torrents/addMagnet",
                        form = mapOf("magnet" to "$hash"),
                        scope = scope,
                        allowed = allowed,
                        beforeMutation = beforeMutation,
                        onWriteStarted = {
                        ledger.put(
                            intentId,
                            RdWriteIntent("create", operation, knownIds.map { RdWriteLedger.hash(it) }.toSet())
                        )
                        }
                    )
                ).opt("")
            )
        } catch (exception: Exception) {
            if (exception is RdWriteLedgerConflict) throw ApiFailure(409, "provider_write_uncertain")
            if (exception is RdWriteLedgerException) throw exception
            if (exception.explicitDenial()) ledger.remove(intentId)
            if (exception is TvRequestCancelledException || (exception is ApiFailure && exception.status in setOf(401, 403, 429))) throw exception
            if (ledger.get(intentId) != null) throw ApiFailure(409, "provider_write_uncertain")
            throw exception
        }
    }

    // Evicts the oldest inserted entry at 256 entries; each entry lasts 900,000 ms, that is 15
    // minutes.
    private fun remember(key: String, id: String) {
        if (assets.size >= 256) assets.remove(assets.keys.first())
        assets[key] = Asset(id, now() + 900_000)
    }

    // Picks one file by the plan's first usable rule: exact file name, then episode matching when
    // the type is empty, then file index, then target matching. Anything other than exactly one
    // match with a known container that passes identity gives 409.
    private fun select(files: JSONArray, credential: RdDeviceCredential, asset: String, plan: RdDiscoveryPlan): JSONObject {
        val items = objects(files).map {
            item(credential, "rd-torrent", asset, requireId(it.opt("")), it.getString("path"), it.bytes("bytes"), false)
        }
        val matches = when {
            plan.fileName != null -> items.filter { sameName(it.getString("fileName"), plan.fileName) }
            plan.target.optString("type") == "" -> items.filter {
                EpisodeFileMatch.matches(it.getString("fileName"), plan.target, plan.releaseName)
            }
            // The index counts all listed files, not only selected ones, and an index out of range
            // matches nothing.
            plan.fileIndex != null -> listOfNotNull(items.getOrNull(plan.fileIndex.toInt()))
            else -> items.filter { matchesTarget(it.getString("fileName"), plan.target) }
        }
        if (matches.size != 1 || matches[0].getString("container") == "unknown" || !matches[0].identity(plan)) {
            throw ApiFailure(409, "source_mismatch")
        }
        return matches[0]
    }

    // True if the planned name matches and either the type is movie or the episode check passes,
    // or if with no name and an empty type the episode check passes, or if matchesTarget passes.
    private fun JSONObject.identity(plan: RdDiscoveryPlan): Boolean =
        (plan.fileName != null && sameName(getString("fileName"), plan.fileName) &&
            (plan.target.optString("type") == "movie" ||
                EpisodeFileMatch.matches(getString("fileName"), plan.target, plan.releaseName))) ||
            (plan.fileName == null && plan.target.optString("type") == "" &&
                EpisodeFileMatch.matches(getString("fileName"), plan.target, plan.releaseName)) ||
            matchesTarget(getString("fileName"), plan.target)

    companion object {
        // Daemon threads, so the pool never keeps the process alive.
        private val detailExecutor = Executors.newFixedThreadPool(4) {
            Thread(it, "TorneLia-RD-Library").apply { isDaemon = true }
        }
        internal fun matchesDiscoveredEpisode(fileName: String, target: JSONObject): Boolean =
            EpisodeFileMatch.matches(fileName, target)
        // Statuses and codes counted as the provider refusing the request outright, after which no
        // write is assumed to have happened.
        private fun Exception.explicitDenial() =
            this is ApiFailure &&
                (status in setOf(401, 403, 429) || code in setOf("provider_authentication", "source_connection_changed", "rd_device_consent_required"))
        // Round-trips each item through its JSON text, so the copy shares no objects with the
        // source.
        private fun copy(value: RdLibrary) = RdLibrary(value.items.map { JSONObject(it.toString()) }, value.truncated, value.partial)
        // Rejects null, JSON null and values that fail the pattern, all with 502.
        internal fun requireId(value: Any?): String =
            value?.takeUnless { it == JSONObject.NULL }?.toString()?.takeIf { it.matches(Regex("")) }
                ?: throw ApiFailure(502, "provider_response")
        internal fun objectValue(value: Any?) = value as? JSONObject ?: throw ApiFailure(502, "provider_response")
        internal fun arrayValue(value: Any?) = value as? JSONArray ?: throw ApiFailure(502, "provider_response")
        // Any entry that is not an object rejects the whole array.
        internal fun objects(value: JSONArray): List<JSONObject> =
            List(value.length()) { value.optJSONObject(it) ?: throw ApiFailure(502, "provider_response") }
        // Missing, non-finite or negative sizes become 0; 1.5e9 becomes 1,500,000,000.
        private fun JSONObject.bytes(field: String) = optDouble(field, 0.0).takeIf { it.isFinite() && it >= 0 }?.toLong() ?: 0L
        private fun isMedia(value: String) = Regex("", RegexOption.IGNORE_CASE).containsMatchIn(value)
        // Keeps the last piece of the split, cut to 240 characters, with a fixed name when it ends
        // up blank.
        internal fun basename(value: String) = value.split(*charArrayOf()).last().replace(Regex(""), "").trim().take(240).ifBlank { "Unnamed file" }
        // Compares only the last piece of each name, after NFC normalization and lowercasing.
        private fun sameName(left: String, right: String) =
            Normalizer.normalize(left.split(*charArrayOf()).last(), Normalizer.Form.NFC).lowercase() ==
                Normalizer.normalize(right.split(*charArrayOf()).last(), Normalizer.Form.NFC).lowercase()

        // The id joins connection, kind, torrent and file, the four parts reference checks later.
        // Extensions outside the small set become unknown, and canResolve depends only on
        // unavailable.
        private fun item(credential: RdDeviceCredential, kind: String, asset: String, file: String, rawName: String, size: Long, unavailable: Boolean = false): JSONObject {
            val name = basename(rawName)
            val container = name.substringAfterLast('.', "").lowercase().let { if (it in setOf("avi", "mkv", "")) it else "unknown" }
            return JSONObject().put("", "${credential.connectionId}:$kind:$asset:$file").put("connectionId", credential.connectionId)
                .put("provider", "real-debrid").put("name", name).put("fileName", name).put("sizeBytes", size).put("container", container)
                .put("status", if (unavailable || container in setOf("mkv", "avi", "unknown")) "unsupported" else "ready").put("canResolve", !unavailable)
        }

        // Needs exactly four parts, this connection's id first and a known kind second.
        private fun reference(value: String, credential: RdDeviceCredential): List<String> {
            val parts = value.split(*charArrayOf())
            if (parts.size == 4 && parts[0] == credential.connectionId && parts[1] in setOf("rd-download", "rd-torrent") && parts.drop(2).all { it.matches(Regex("")) }) return parts
            throw ApiFailure(404, "item_not_found")
        }

        private fun mime(container: String) = when (container) {
            "mkv" -> "video/x-matroska"; "mp4" -> "video/mp4"; "webm" -> ""; "avi" -> "video/x-msvideo"; else -> "application/octet-stream"
        }

        // Returns the URL unchanged only when it passes every check: https, no user info or
        // fragment, default port, at most 8,192 characters, a dotted non-numeric host without
        // reserved suffixes or API hosts, no key raw or decoded, and no requestdl path segment. A
        // parse error counts as unsafe.
        internal fun safeUrl(value: String, key: String): String {
            val unsafe = try {
                val url = URI(value)
                val host = (url.host ?: "").lowercase()
                url.scheme != "https" || url.userInfo != null || url.fragment != null || url.port !in setOf(-1, 443) || value.length > 8_192 ||
                    !host.contains('.') || host.matches(Regex("[0-9.]+")) || host.contains(':') ||
                    host.endsWith(".local") || host.endsWith(".internal") || host.endsWith(".localhost") || host.endsWith(".test") || host.endsWith(".invalid") ||
                    host in setOf("api.real-debrid.com", "api.torbox.app") ||
                    value.contains(key) ||
                    runCatching { URLDecoder.decode(value, "UTF-8").contains(key) }.getOrDefault(false) ||
                    "(?i)/requestdl(?:/|$)".toRegex().containsMatchIn(url.path ?: "")
            } catch (_: Exception) {
                true
            }
            if (unsafe) throw ApiFailure(502, "unsafe_provider_url")
            return value
        }

        // NFKD form, lowercased and trimmed, so differently composed titles compare equal.
        private fun String.normalize() = Normalizer.normalize(this, Normalizer.Form.NFKD).replace("".toRegex(), "").lowercase().replace("".toRegex(), " ").trim()
        private fun hasExtra(value: String) = """(?:^|[ ._-])(?:sample|trailer|featurette|extras|deleted[ ._-]scenes?)(?:[ ._-]|$)""".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(value)

        // Movies need a title and a year of at least 1800; the name must equal "title year" or
        // start with it plus a space. The rest of the name must not contain extras, sample or
        // trailer words.
        internal fun matchesTarget(fileName: String, target: JSONObject): Boolean {
            val name = fileName.split(*charArrayOf()).last().replace(Regex("", RegexOption.IGNORE_CASE), "")
            val title = target.optString("title").normalize().takeIf { it.isNotBlank() } ?: return false
            if (target.optString("type") == "movie") {
                val year = target.optInt("year").takeIf { it >= 1_800 } ?: return false
                val prefix = "$title $year"; val normalized = name.normalize()
                return (normalized == prefix || normalized.startsWith("$prefix ")) && !hasExtra(normalized.drop(prefix.length)) && !Regex("", RegexOption.IGNORE_CASE).containsMatchIn(normalized.drop(prefix.length))
            }
            // Non-movie targets are judged by episode matching alone.
            return EpisodeFileMatch.matches(fileName, target)
        }
    }
}
