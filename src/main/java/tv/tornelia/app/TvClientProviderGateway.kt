/*
 * Intercepts five TV API paths and handles them on the device when the remote status reports the
 * "device-v1" provider client, otherwise returning null. Resolve and discovery paths prepare the
 * source through the repository, then register a playback session with the remote. Library and
 * candidates paths read the provider library locally and post it to a remote route. The
 * device-mode flag is fetched once and cached under a lock. checkOwner runs between remote and
 * provider steps, throwing when the scope is cancelled or allowed returns false.
 */
package tv.tornelia.app

import org.json.JSONArray
import org.json.JSONObject

internal class TvClientProviderGateway(private val repository: RdRepository = RdRepository(), private val allowed: () -> Boolean = { true }) {
    // Guards deviceMode so that concurrent first calls fetch the status only once; null means not
    // yet fetched, and this class never resets it once set.
    private val modeLock = Any()
    private var deviceMode: Boolean? = null

    fun intercept(path: String, body: JSONObject?, query: Map<String, String>, scope: TvRequestScope?, remote: (String, JSONObject?, Map<String, String>) -> JSONObject): JSONObject? {
        // Any other path returns null before any remote call or ownership check.
        if (path !in setOf("/api/tv/library", "/api/tv/candidates", "/api/tv/resolve", "/api/tv/discovery/resolve", "/api/tv/discovery/prepare")) return null
        scope.checkOwner()
        // The status call runs inside the lock, so other callers wait for it; a false result is
        // cached too, so a status without features makes every later call return null.
        val deviceActive = synchronized(modeLock) {
            deviceMode ?: (remote("/api/tv/status", null, emptyMap()).optJSONObject("features")
                ?.optString("realDebridClient") == "device-v1").also { deviceMode = it }
        }
        if (!deviceActive) return null
        scope.checkOwner()
        if (path == "/api/tv/resolve") {
            val itemId = body?.optString("itemId").orEmpty()
            // Uses the second colon-separated segment, so "x:rd-torrent:abc" gives "rd-torrent"
            // and proceeds, while "x" gives null and returns null.
            if (itemId.split(':').getOrNull(1) !in setOf("rd-download", "rd-torrent")) return null
            val credential = readCredential(remote) ?: throw ApiFailure(409, "provider_not_connected")
            // The repository can call back into recheck, which re-reads the credential and fails
            // with 409 if the connection id or version changed meanwhile.
            val ready = provider { repository.resolve(credential, itemId, scope, allowed) { recheck(scope, remote, credential) } }
            return session(remote, scope, credential, ready, body?.optJSONObject("media"))
        }
        if (path == "/api/tv/discovery/resolve" || path == "/api/tv/discovery/prepare") {
            val response = remote(path, body, query)
            // Only a client-required state is handled locally; any other remote response passes
            // through unchanged.
            if (response.optString("state") != "client-required") return response
            val sourceId = body?.optString("sourceId").orEmpty()
            val plan = try { RdDiscoveryPlan.from(response, sourceId) } catch (_: Exception) { throw ApiFailure(502, "invalid_discovery_plan") }
            val credential = readCredential(remote) ?: throw ApiFailure(409, "provider_not_connected")
            // A null result from prepare means the source is not ready, so the reply is a
            // preparing state with a 10-second retry hint rather than an error.
            val ready = provider { repository.prepare(credential, plan, scope, allowed) { recheck(scope, remote, credential) } }
                ?: return JSONObject().put("state", "preparing").put("provider", "real-debrid").put("code", "provider_preparing").put("message", "Your provider is preparing this source. It is not ready to play yet.").put("retryAfterSeconds", 10)
            scope.checkOwner()
            // Prepare only confirms readiness, while resolve also opens a session using the plan's
            // media.
            return if (path == "/api/tv/discovery/prepare") JSONObject().put("state", "ready") else session(remote, scope, credential, ready, plan.media, sourceId).put("state", "ready")
        }
        var credential: RdDeviceCredential? = null
        var credentialError: ApiFailure? = null
        try { credential = readCredential(remote) } catch (error: ApiFailure) {
            credentialError = error
            // Auth and rate-limit failures abort the request; others such as 409 or 502 are kept
            // so the remote fallback response can carry them.
            if (error.status == 401 || error.status == 403 || error.status == 429) throw error
        }
        // With no connection object there is no error, so the remote response is returned as is.
        if (credential == null) return remote(path, body, query).also { response -> credentialError?.let { addError(response, it) } }
        val connected = credential
        val library = try { provider { repository.library(connected, scope, allowed) } } catch (error: ApiFailure) {
            credentialError = error
            // Only 401 aborts here; any other failure becomes an empty partial library, which adds
            // both the partial_library warning and an errors entry.
            if (error.status == 401) throw error
            RdLibrary(emptyList(), false, true)
        }
        scope.checkOwner()
        val payload = payload(connected).put("items", JSONArray(library.items)).put("truncated", library.truncated)
        if (library.partial) payload.put("warningCodes", JSONArray().put("partial_library"))
        val route = if (path == "/api/tv/library") "/api/tv/real-debrid/library" else {
            // The candidates route needs the request body as its media identity, so a null body
            // fails with 400.
            payload.put("media", body ?: throw ApiFailure(400, "invalid_media_identity"))
            "/api/tv/real-debrid/candidates"
        }
        val response = remote(route, payload, emptyMap())
        credentialError?.let { addError(response, it) }
        scope.checkOwner()
        return response
    }

    private fun TvRequestScope?.checkOwner() {
        this?.throwIfCancelled()
        // allowed returning false means the connection no longer belongs to this caller.
        if (!allowed()) throw ApiFailure(401, "connection_changed")
    }

    private fun readCredential(remote: (String, JSONObject?, Map<String, String>) -> JSONObject): RdDeviceCredential? {
        val runtime = remote("/api/tv/real-debrid/runtime", null, emptyMap())
        // Fails even though the cached status said device mode, since the runtime can change after
        // caching.
        if (runtime.optString("mode") != "device") throw ApiFailure(409, "source_connection_changed")
        // A missing connection object means no provider is connected, reported as null rather than
        // an error.
        val connection = runtime.optJSONObject("connection") ?: return null
        return try {
            if (connection.getString("provider") != "real-debrid") throw IllegalArgumentException()
            RdDeviceCredential(connection.getString("id"), connection.getString("credentialVersion"), connection.getString("apiKey"))
        } catch (_: Exception) { throw ApiFailure(502, "invalid_provider_configuration") }
    }

    private fun payload(credential: RdDeviceCredential) = JSONObject().put("connectionId", credential.connectionId).put("credentialVersion", credential.version)

    private fun recheck(scope: TvRequestScope?, remote: (String, JSONObject?, Map<String, String>) -> JSONObject, credential: RdDeviceCredential) {
        scope.checkOwner()
        val current = readCredential(remote)
        if (current == null || current.connectionId != credential.connectionId || current.version != credential.version) throw ApiFailure(409, "source_connection_changed")
    }

    private fun session(remote: (String, JSONObject?, Map<String, String>) -> JSONObject, scope: TvRequestScope?, credential: RdDeviceCredential, ready: RdReady, media: JSONObject?, sourceId: String? = null): JSONObject {
        scope.checkOwner()
        val body = payload(credential).put("item", ready.item)
        media?.let { body.put("media", it) }
        sourceId?.let { body.put("sourceId", it) }
        val response = remote("/api/tv/real-debrid/session", body, emptyMap())
        scope.checkOwner()
        val item = response.optJSONObject("item")
        // The session reply must echo the prepared item's id and carry a non-blank session id.
        if (item?.optString("id") != ready.item.getString("id") || response.optString("sessionId").isBlank()) throw ApiFailure(502, "invalid_playback_response")
        // The playback source comes from the local provider result, not from the remote reply.
        return response.put("source", JSONObject().put("url", ready.url).put("mimeType", ready.mimeType).put("delivery", "provider"))
    }

    // Keeps ApiFailure and cancellation unchanged, maps ledger conflicts to 409 and other ledger
    // failures to 503, and turns any other exception into 502.
    private fun <T> provider(action: () -> T): T = try { action() } catch (error: ApiFailure) {
        throw error
    } catch (_: RdWriteLedgerConflict) { throw ApiFailure(409, "provider_write_uncertain") } catch (_: RdWriteLedgerException) { throw ApiFailure(503, "local_provider_state_unavailable") } catch (error: TvRequestCancelledException) { throw error } catch (_: Exception) { throw ApiFailure(502, "provider_response") }

    private fun addError(response: JSONObject, error: ApiFailure) {
        // Creates the errors array on the response if missing, so repeated calls append to one
        // array.
        val errors = response.optJSONArray("errors") ?: JSONArray().also { response.put("errors", it) }
        // Unrecognised codes fall back to the generic library-read message.
        errors.put(JSONObject().put("provider", "real-debrid").put("code", error.code).put("message", when (error.code) {
            "rd_device_consent_required" -> "Allow Real-Debrid access on your paired TVs in Connections."
            "provider_authentication" -> "Reconnect your Real-Debrid account in Connections."
            "provider_rate_limit" -> "Real-Debrid is busy. Wait a moment before trying again."
            else -> "Your Real-Debrid library could not be read. Try again shortly."
        }))
    }
}
