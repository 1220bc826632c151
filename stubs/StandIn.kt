/*
 * Stand-in for the TorneLia server, the TMDB image host and the Real-Debrid API: a small HTTPS server
 * on 127.0.0.1:443 that answers the app's /api/tv/... calls, media bytes, artwork and the provider's
 * /rest/1.0/ calls from in-memory state seeded by standin-data.json, for the host program and the
 * tests. It is not the real service.
 */
package tv.tornelia.standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.jar.JarFile
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIn {
    private const val SERVER = "beta.media-server.example"
    private const val IMAGES = "image.tmdb.org"
    private const val PROVIDER = "api.real-debrid.com"
    const val CREDENTIAL = "standin-device-credential"

    private class Fail(val status: Int, val code: String) : Exception(code)
    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap(), val length: Int = body.size)
    private class Req(val path: String, val query: Map<String, String>, val headers: Headers, private val raw: ByteArray) {
        fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
        fun int(name: String, range: IntRange, code: String): Int? =
            q(name)?.let { value -> value.toIntOrNull()?.takeIf { it in range } ?: throw Fail(400, code) }
        fun body(code: String): JSONObject =
            try { JSONObject(String(raw, Charsets.UTF_8)) } catch (_: Exception) { throw Fail(400, code) }
        val form: Map<String, String> get() = params(String(raw, Charsets.UTF_8))
    }
    private class Session(val item: JSONObject, val startedAt: String, var sequence: Int = -1)
    private class Accepted(
        val item: JSONObject, val sessionId: String, val startedAt: String, val sequence: Int,
        val position: Long, val duration: Long, val completed: Boolean, val updatedAt: String, val order: Long,
    )

    private val lock = Any()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private var loaded = false
    private var paid = false
    private var order = 0L
    private var data = JSONObject()
    private var titles = mapOf<String, JSONObject>()
    private var episodes = mapOf<String, List<JSONObject>>()
    private var library = listOf<JSONObject>()
    private var sources = listOf<JSONObject>()
    private var rd = JSONObject()
    private val watchlist = mutableListOf<String>()
    private val sessions = mutableMapOf<String, Session>()
    private val progress = mutableMapOf<String, Accepted>()
    private val prepared = mutableSetOf<String>()
    private val requests = mutableListOf<Pair<String, String?>>()
    private val broken = mutableSetOf<String>()

    /** Media and artwork requests seen (host + path, Authorization header), oldest first. */
    val mediaRequests: List<Pair<String, String?>> get() = synchronized(lock) { requests.toList() }

    /** When true, /api/tv/status advertises the provider device mode; it starts as the account's setting, -Dstandin.deviceMode. */
    @Volatile var deviceMode = accountDeviceMode()

    private fun accountDeviceMode() = java.lang.Boolean.getBoolean("standin.deviceMode")

    /** When set, the provider answers every call 429 with this Retry-After ("" sends none). */
    @Volatile var providerRetryAfter: String? = null

    /** "titleId:season" entries; each makes that season's next load answer 503 once. */
    val failingSeasons: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Source ids whose prepare and resolve fail with the given error code until reset. */
    val sourceFailures: MutableMap<String, String> = ConcurrentHashMap()

    /** The release /api/tv/update answers, facts of update.apk; tests may change it until reset. */
    @Volatile var updateRelease = JSONObject()

    /** The bytes served as the release's file; tests may corrupt them until reset. */
    @Volatile var updateApk = ByteArray(0)

    /** File names whose next media answer breaks off after a fifth of its bytes; the file then answers 503 until resolved again. */
    val breakingMedia: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val dir get() = File(System.getProperty("standin.dir", "stubs"))

    fun start(): Unit = synchronized(lock) {
        if (server != null) return
        if (!loaded) load()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(dir, "standin.p12").inputStream().use { load(it, "standin".toCharArray()) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, "standin".toCharArray()) }.keyManagers, null, null)
        }
        val pool = Executors.newFixedThreadPool(8) { Thread(it, "standin").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 443), 50).also {
            it.httpsConfigurator = HttpsConfigurator(context)
            it.setExecutor(pool)
            it.createContext("/", ::handle)
            it.start()
        }
        executor = pool
    }

    fun stop(): Unit = synchronized(lock) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Reloads the data file and forgets everything the server was told since, switches included. */
    fun reset(): Unit = synchronized(lock) {
        load()
        sessions.clear(); progress.clear(); prepared.clear(); requests.clear(); failingSeasons.clear(); sourceFailures.clear(); breakingMedia.clear(); broken.clear()
        paid = false; deviceMode = accountDeviceMode(); providerRetryAfter = null; order = 0L
    }

    /** Marks the account's subscription paid. Only tests call this. */
    fun markPaid(): Unit = synchronized(lock) { paid = true }

    private fun load() {
        data = JSONObject(File(dir, "standin-data.json").readText())
        titles = data.getJSONArray("titles").objects().onEach { title ->
            title.put("releaseDate", date(title.getString("releaseDate")))
            title.optJSONArray("seasons").objects().filter { it.has("start") }.forEach { it.put("start", date(it.getString("start"))) }
        }.associateBy { it.getString("id") }
        episodes = titles.values.flatMap { title ->
            title.optJSONArray("seasons").objects().map { "${title.getString("id")}:${it.getInt("number")}" to episodesOf(title, it) }
        }.toMap()
        library = data.getJSONArray("library").objects().map { file ->
            val title = titles.getValue(file.getString("titleId"))
            val season = file.opt("season") as? Int
            val episode = file.opt("episode") as? Int
            JSONObject().put("id", file.getString("id")).put("name", displayName(title, season, episode))
                .put("fileName", file.getString("fileName")).put("provider", "torbox").put("container", "mp4")
                .put("sizeBytes", file.getLong("sizeBytes")).put("canResolve", true)
                .put("languageScore", file.optInt("languageScore")).put("catalog", catalogOf(title, season, episode))
        }
        val today = today()
        sources = data.getJSONArray("sources").objects().flatMap { source ->
            val title = titles.getValue(source.getString("titleId"))
            if (title.getString("type") == "movie") listOf(source)
            else title.optJSONArray("seasons").objects().flatMap { season ->
                episodes.getValue("${title.getString("id")}:${season.getInt("number")}")
                    .filter { it.getString("releaseDate") <= today }
                    .map { episode ->
                        val s = episode.getInt("seasonNumber")
                        val e = episode.getInt("episodeNumber")
                        JSONObject(source.toString()).put("id", "${source.getString("id")}-s$s-e$e").put("season", s).put("episode", e)
                            .put("releaseName", source.getString("releaseName").replace("{SE}", "S%02dE%02d".format(s, e)))
                    }
            }
        }
        watchlist.clear(); watchlist += data.getJSONArray("watchlist").strings()
        rd = data.getJSONObject("realDebrid")
        loadUpdate()
        loaded = true
    }

    private val routes: Map<String, (Req) -> JSONObject> = mapOf(
        "GET /api/tv/status" to { _ ->
            JSONObject().put("features", JSONObject().put("realDebridClient", if (deviceMode) "device-v1" else ""))
        },
        "GET /api/tv/catalog" to ::catalog,
        "GET /api/tv/title" to ::titleDetails,
        "GET /api/tv/trakt/discovery" to { _ ->
            JSONObject().put("state", "ready").put("rows", JSONArray(data.getJSONArray("trakt").objects().map { row ->
                JSONObject().put("id", row.getString("id")).put("label", row.getString("label")).put("source", "trakt")
                    .put("items", JSONArray(row.getJSONArray("items").strings().map { summary(titles.getValue(it)) }))
            }))
        },
        "GET /api/tv/watchlist" to { r -> page(watchlist.map { summary(titles.getValue(it)) }, r) },
        "GET /api/tv/watchlist/item" to { r -> saved(knownTitle(r.q("titleId")).getString("id")) },
        "POST /api/tv/watchlist/item" to ::saveWatchlist,
        "GET /api/tv/library" to { _ ->
            JSONObject().put("items", JSONArray(library.map(::withProgress)))
                .put("continueWatching", JSONArray(progress.values.filter { !it.completed }
                    .sortedByDescending { it.order }.map { withProgress(it.item) }))
        },
        "GET /api/tv/series-progress" to { r ->
            val id = knownTitle(r.q("titleId")).getString("id")
            val newest = progress.values.filter { it.item.getJSONObject("catalog").optString("titleId") == id }.maxByOrNull { it.order }
            JSONObject().put("titleId", id).put("known", true)
                .put("progress", newest?.let { withProgress(it.item) } ?: JSONObject.NULL).put("externalProgress", JSONObject.NULL)
        },
        "POST /api/tv/progress" to ::acceptProgress,
        "POST /api/tv/candidates" to { r ->
            val (title, season, episode) = target(r.body("invalid_request"))
            JSONObject().put("items", JSONArray(library.filter { matches(it.getJSONObject("catalog"), title, season, episode) }.map(::withProgress)))
                .put("playbackPreferences", data.getJSONObject("playbackPreferences"))
        },
        "POST /api/tv/discover" to { r ->
            val (title, season, episode) = target(r.body("invalid_request"))
            val found = sources.filter { it.getString("titleId") == title.getString("id") && it.opt("season") == season && it.opt("episode") == episode }
            JSONObject().put("sources", JSONArray(found.mapIndexed { index, source -> sourceJson(source, index + 1) }))
        },
        "POST /api/tv/discovery/prepare" to { r ->
            val source = playableSource(r)
            when {
                onDevice(source) -> plan(source, r)
                prepared.add(source.getString("id")) -> JSONObject().put("state", "preparing").put("retryAfterSeconds", 1)
                else -> JSONObject().put("state", "ready")
            }
        },
        "POST /api/tv/discovery/resolve" to { r -> playableSource(r).let { if (onDevice(it)) plan(it, r) else issue(sourceItem(it)) } },
        "POST /api/tv/resolve" to { r ->
            val id = r.body("invalid_request").opt("itemId") as? String ?: throw Fail(400, "invalid_request")
            if (!paid) throw Fail(402, "subscription_required")
            issue(library.firstOrNull { it.getString("id") == id } ?: throw Fail(404, "item_not_found"))
        },
        "GET /api/tv/real-debrid/runtime" to { _ ->
            if (deviceMode) JSONObject().put("mode", "device").put("connection", rd.getJSONObject("connection")) else JSONObject().put("mode", "server")
        },
        "POST /api/tv/real-debrid/library" to { r -> JSONObject().put("items", JSONArray(deviceItems(deviceBody(r)).map(::withProgress))) },
        "POST /api/tv/real-debrid/candidates" to { r ->
            val body = deviceBody(r)
            val (title, season, episode) = target(body.optJSONObject("media") ?: throw Fail(400, "invalid_media_identity"))
            JSONObject().put("items", JSONArray(deviceItems(body).filter { named(it, title, season, episode) }.map(::withProgress)))
                .put("playbackPreferences", data.getJSONObject("playbackPreferences"))
        },
        "POST /api/tv/real-debrid/session" to { r ->
            val item = deviceItem(deviceBody(r).optJSONObject("item") ?: throw Fail(400, "invalid_request"))
            if (!paid) throw Fail(402, "subscription_required")
            issue(item)
        },
    )

    private fun handle(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val path = exchange.requestURI.path
            val request = Req(path, params(exchange.requestURI.rawQuery.orEmpty()), exchange.requestHeaders, exchange.requestBody.readBytes())
            val reply = try {
                synchronized(lock) { route(host, exchange.requestMethod, request) }
            } catch (failure: Fail) {
                error(failure.status, failure.code)
            } catch (bug: RuntimeException) {
                bug.printStackTrace()
                error(500, "internal_error")
            }
            exchange.responseHeaders.set("Content-Type", reply.type)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            val empty = exchange.requestMethod == "HEAD" || reply.body.isEmpty()
            exchange.sendResponseHeaders(reply.status, if (empty) -1 else reply.length.toLong())
            if (!empty) exchange.responseBody.write(reply.body)
        } catch (_: Exception) {
            // The client went away or sent something unreadable; nothing to answer.
        } finally {
            exchange.close()
        }
    }

    private fun route(host: String, method: String, r: Req): Reply {
        val read = method == "GET" || method == "HEAD"
        if (host == IMAGES && read && r.path.startsWith("/t/p/")) {
            requests += "$host${r.path}" to r.headers.getFirst("Authorization")
            return artwork(r.path)
        }
        if (host == PROVIDER && r.path.startsWith("/rest/1.0/")) return provider(method, r)
        // A provider's download host serves media without the device credential.
        if (host == PROVIDER && read && r.path.startsWith("/media/")) {
            requests += "$host${r.path}" to r.headers.getFirst("Authorization")
            return media(r)
        }
        if (host != SERVER) throw Fail(404, "not_found")
        // The app asks for its updates without the device credential.
        if (read && r.path == "/api/tv/update") return json(200, updateRelease)
        if (read && r.path == UPDATE_PATH) return Reply(200, updateApk, "application/vnd.android.package-archive")
        val media = read && r.path.startsWith("/media/")
        if (media) requests += "$host${r.path}" to r.headers.getFirst("Authorization")
        if (r.headers.getFirst("Authorization") != "Bearer $CREDENTIAL") throw Fail(401, "unauthenticated")
        if (media) return media(r)
        val handler = routes["${if (method == "HEAD") "GET" else method} ${r.path}"] ?: throw Fail(404, "not_found")
        return json(200, handler(r))
    }

    private fun catalog(r: Req): JSONObject {
        val type = r.q("type")?.takeIf { it != "all" }?.also { if (it != "movie" && it != "tv") throw Fail(400, "invalid_type") }
        val sort = r.q("sort") ?: "popular"
        val year = r.int("year", 1800..2200, "invalid_year")
        if (r.query["query"]?.isBlank() == true) return page(emptyList(), r)
        val query = r.q("query")?.trim()?.lowercase()
        val popularity = compareByDescending<JSONObject> { it.optDouble("popularity") }
        var list = titles.values.filter { type == null || it.getString("type") == type }
        list = when (r.q("collection") ?: "popular") {
            "trending" -> list.sortedWith(popularity)
            "new" -> {
                val today = today()
                val since = LocalDate.parse(today).minusDays(90).toString()
                list.filter { it.getString("releaseDate") in since..today }.sortedByDescending { it.getString("releaseDate") }
            }
            "theaters" -> list.filter { title ->
                title.optBoolean("inTheaters") && r.q("region").let { it == null || title.optJSONArray("regions").strings().any { code -> code.equals(it, true) } }
            }.sortedWith(popularity)
            "season" -> list.filter { "anime" in it.optJSONArray("categories").strings() && it.optBoolean("seasonal") }.sortedWith(popularity)
            "popular" -> when (sort) {
                "popular" -> list.sortedWith(popularity)
                "recent" -> list.sortedByDescending { it.getString("releaseDate") }
                "rating" -> list.sortedByDescending { it.optDouble("rating") }
                "title" -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.getString("title") })
                else -> throw Fail(400, "invalid_sort")
            }
            "similar" -> {
                val base = knownTitle(r.q("id"))
                val genres = base.getJSONArray("genres").strings()
                list.filter { it !== base && it.getJSONArray("genres").strings().any(genres::contains) }.sortedWith(popularity)
            }
            else -> throw Fail(400, "invalid_collection")
        }
        r.q("category")?.takeIf { it != "all" }?.let { category -> list = list.filter { category in it.optJSONArray("categories").strings() } }
        r.q("genre")?.takeIf { it != "all" }?.let { genre -> list = list.filter { it.getJSONArray("genres").strings().any { g -> g.equals(genre, true) } } }
        year?.let { list = list.filter { title -> title.getString("releaseDate").startsWith("$it-") } }
        query?.let { list = list.filter { title -> it in title.getString("title").lowercase() || it in title.optString("overview").lowercase() } }
        return page(list.map(::summary), r)
    }

    private fun titleDetails(r: Req): JSONObject {
        val title = knownTitle(r.q("id"))
        val id = title.getString("id")
        val season = r.int("season", 0..999, "invalid_season")
        val offset = r.int("offset", 0..100_000, "invalid_page") ?: 0
        val limit = r.int("limit", 1..100, "invalid_page") ?: 50
        val seasons = title.optJSONArray("seasons").objects()
        if (season != null && seasons.none { it.getInt("number") == season }) throw Fail(404, "season_not_found")
        if (season != null && failingSeasons.remove("$id:$season")) throw Fail(503, "season_unavailable")
        var more = false
        val full = summary(title).put("detailsLoaded", true).put("tagline", title.optString("tagline"))
            .put("cast", JSONArray(title.optJSONArray("cast").strings().map { JSONObject().put("name", it) }))
            .put("seasons", JSONArray(seasons.map { s ->
                val all = episodes.getValue("$id:${s.getInt("number")}")
                val shown = if (s.getInt("number") == season) all.drop(offset).take(limit).also { more = offset + limit < all.size } else emptyList()
                JSONObject().put("number", s.getInt("number")).put("title", s.getString("title"))
                    .put("episodeCount", all.size).put("episodes", JSONArray(shown))
            }))
        return JSONObject().put("items", JSONArray().put(full)).put("hasMore", more).put("page", offset / limit + 1)
    }

    private fun saveWatchlist(r: Req): JSONObject {
        val body = r.body("invalid_request")
        val saved = body.opt("saved") as? Boolean ?: throw Fail(400, "invalid_request")
        val id = knownTitle(body.opt("titleId") as? String).getString("id")
        watchlist.remove(id)
        if (saved) watchlist.add(0, id)
        return saved(id)
    }

    private fun saved(id: String) = JSONObject().put("titleId", id).put("saved", id in watchlist)

    private fun acceptProgress(r: Req): JSONObject {
        val body = r.body("invalid_progress")
        val id = body.opt("sessionId") as? String
        val sequence = (body.opt("sequence") as? Number)?.takeIf { it.toDouble() == it.toInt().toDouble() }?.toInt()
        val position = (body.opt("positionSeconds") as? Number)?.toDouble()
        val duration = (body.opt("durationSeconds") as? Number)?.toDouble()
        val completed = body.opt("completed") as? Boolean
        if (id == null || sequence == null || sequence < 0 || position == null || duration == null || completed == null ||
            !(duration > 0 && position >= 0 && position <= duration)) throw Fail(400, "invalid_progress")
        val session = sessions[id] ?: throw Fail(404, "progress_session_not_found")
        if (sequence <= session.sequence) return JSONObject().put("accepted", false).put("confirmed", sequence == session.sequence)
        session.sequence = sequence
        val itemId = session.item.getString("id")
        progress[itemId] = Accepted(session.item, id, session.startedAt, sequence, position.toLong(), duration.toLong(),
            completed, Instant.now().toString(), ++order)
        return JSONObject().put("accepted", true).put("confirmed", true)
    }

    /** The title, season and episode a candidates/discover body names. */
    private fun target(body: JSONObject): Triple<JSONObject, Int?, Int?> {
        val title = knownTitle(body.opt("titleId") as? String)
        return when (body.opt("kind")) {
            "movie" -> if (title.getString("type") == "movie") Triple(title, null, null) else throw Fail(400, "invalid_request")
            "episode" -> {
                val season = body.opt("seasonNumber") as? Int
                val episode = body.opt("episodeNumber") as? Int
                if (title.getString("type") != "tv" || season == null || episode == null) throw Fail(400, "invalid_request")
                if (episodes["${title.getString("id")}:$season"].orEmpty().none { it.getInt("episodeNumber") == episode }) {
                    throw Fail(404, "episode_not_found")
                }
                Triple(title, season, episode)
            }
            else -> throw Fail(400, "invalid_request")
        }
    }

    private fun matches(catalog: JSONObject, title: JSONObject, season: Int?, episode: Int?) =
        catalog.getString("titleId") == title.getString("id") && catalog.opt("seasonNumber") == season && catalog.opt("episodeNumber") == episode

    /** The source a prepare/resolve body names, once billing and the source's health allow it. */
    private fun playableSource(r: Req): JSONObject {
        val id = r.body("invalid_request").opt("sourceId") as? String ?: throw Fail(400, "invalid_request")
        if (!paid) throw Fail(402, "subscription_required")
        val source = sources.firstOrNull { it.getString("id") == id } ?: throw Fail(404, "source_not_found")
        if (source.optBoolean("failing")) throw Fail(502, "source_unavailable")
        sourceFailures[id]?.let { throw Fail(if (it == "provider_rate_limit") 429 else 502, it) }
        return source
    }

    private fun sourceJson(source: JSONObject, rank: Int): JSONObject {
        val reasons = source.optJSONArray("manualReasons") ?: JSONArray()
        val audio = source.optJSONArray("audioLanguages") ?: JSONArray().put("en")
        return JSONObject().put("id", source.getString("id")).put("provider", source.getString("provider"))
            .put("providerName", if (source.getString("provider") == "torbox") "TorBox" else "Real-Debrid")
            .put("label", source.getString("releaseName")).put("quality", source.optInt("quality"))
            .put("videoCodec", source.opt("videoCodec")).put("hdr", source.opt("hdr"))
            .put("sizeBytes", source.optLong("sizeBytes")).put("releaseSizeBytes", source.optLong("releaseSizeBytes"))
            .put("languageScore", source.optInt("languageScore")).put("episodeVerified", source.optBoolean("episodeVerified", true))
            .put("autoPlayable", source.optBoolean("autoPlayable", reasons.length() == 0)).put("manualReasons", reasons)
            .put("rank", rank).put("releaseKey", source.getString("releaseName").lowercase()).put("seeders", source.opt("seeders"))
            .put("audioLanguages", audio).put("multiAudio", audio.length() > 1).put("releaseName", source.getString("releaseName"))
    }

    private fun sourceItem(source: JSONObject): JSONObject {
        val title = titles.getValue(source.getString("titleId"))
        val season = source.opt("season") as? Int
        val episode = source.opt("episode") as? Int
        val kind = if (source.getString("provider") == "real-debrid") "rd-source" else "tb-source"
        return JSONObject().put("id", "standin:$kind:${source.getString("id")}").put("name", displayName(title, season, episode))
            .put("fileName", source.getString("releaseName") + ".mp4").put("provider", source.getString("provider"))
            .put("container", "mp4").put("sizeBytes", source.optLong("sizeBytes").takeIf { it > 0 } ?: source.optLong("releaseSizeBytes"))
            .put("canResolve", true).put("languageScore", source.optInt("languageScore")).put("catalog", catalogOf(title, season, episode))
    }

    private fun issue(item: JSONObject): JSONObject {
        val id = UUID.randomUUID().toString()
        sessions[id] = Session(item, Instant.now().toString())
        broken.remove(item.getString("fileName"))
        val host = if (item.getString("provider") == "real-debrid") PROVIDER else SERVER
        return JSONObject().put("sessionId", id).put("item", withProgress(item)).put("source", JSONObject()
            .put("url", "https://$host/media/${item.getString("fileName")}").put("mimeType", "video/mp4").put("delivery", "direct"))
    }

    private fun onDevice(source: JSONObject) = deviceMode && source.getString("provider") == "real-debrid"

    /** In device mode the device does a Real-Debrid source's provider work: the plan names the torrent, file and target. */
    private fun plan(source: JSONObject, r: Req): JSONObject {
        val title = titles.getValue(source.getString("titleId"))
        val connection = rd.getJSONObject("connection")
        return JSONObject().put("state", "client-required").put("provider", "real-debrid").put("sourceId", source.getString("id"))
            .put("connectionId", connection.getString("id")).put("credentialVersion", connection.getString("credentialVersion"))
            .put("infoHash", sha1(source.getString("id"))).put("fileName", source.getString("releaseName") + ".mkv")
            .put("releaseName", source.getString("releaseName")).put("media", r.body("invalid_request").optJSONObject("media") ?: JSONObject())
            .put("target", JSONObject().put("title", title.getString("title")).put("type", title.getString("type"))
                .put("year", title.getString("releaseDate").take(4).toInt()).put("seasonNumber", source.opt("season")).put("episodeNumber", source.opt("episode")))
    }

    /** A device body, which must name the connection and credential version the runtime hands out. */
    private fun deviceBody(r: Req): JSONObject {
        val body = r.body("invalid_request")
        val connection = rd.getJSONObject("connection")
        if (!deviceMode || body.opt("connectionId") != connection.getString("id") ||
            body.opt("credentialVersion") != connection.getString("credentialVersion")) throw Fail(409, "source_connection_changed")
        return body
    }

    private fun deviceItems(body: JSONObject) = body.optJSONArray("items").objects().map(::deviceItem)

    /** The device sends an item's id under the key "" (RdRepository's blanked key); the server's LibraryFile holds it as "id". */
    private fun deviceItem(item: JSONObject) =
        JSONObject(item.toString()).let { it.put("id", it.remove("") as? String ?: throw Fail(400, "invalid_request")) }

    /** Whether a device file's name starts with the title and its year (a movie) or SxxEyy (an episode). */
    private fun named(item: JSONObject, title: JSONObject, season: Int?, episode: Int?): Boolean {
        fun words(text: String) = text.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
        val tag = if (season == null) title.getString("releaseDate").take(4) else "s%02de%02d".format(season, episode)
        return words(item.optString("fileName")).startsWith(words("${title.getString("title")} $tag"))
    }

    /**
     * The provider's API on its own data: the apiKey as bearer, form-encoded writes, [providerRetryAfter]
     * as its rate limit. RdRepository reads every id under the key "" and takes only "" for one (its
     * blanked Regex), so the data's ids are "" and so are the new torrents'.
     */
    private fun provider(method: String, r: Req): Reply {
        // The provider's rate-limit answer here is a 429 whose JSON body carries only "error". The
        // real provider's error bodies also carry a numeric "error_code" alongside "error".
        providerRetryAfter?.let { return json(429, JSONObject().put("error", "too_many_requests"), if (it.isEmpty()) emptyMap() else mapOf("Retry-After" to it)) }
        // Every Fail thrown from here on, including bad_token, wrong_parameter, unknown_ressource
        // and hoster_unavailable, reaches the client through error() as a {code, message} body.
        // The real provider answers errors with {"error", "error_code"} instead, so a client that
        // reads those keys finds nothing in this stub's failures.
        if (r.headers.getFirst("Authorization") != "Bearer ${rd.getJSONObject("connection").getString("apiKey")}") throw Fail(401, "bad_token")
        val path = r.path.removePrefix("/rest/1.0/")
        val torrents = rd.getJSONArray("torrents")
        val downloads = rd.getJSONArray("downloads")
        val limit = r.int("limit", 1..5000, "bad_limit") ?: 100
        fun torrent() = torrents.objects().firstOrNull { it.getString("") == path.substringAfterLast('/') } ?: throw Fail(404, "unknown_ressource")
        return when {
            method == "GET" && path == "user" -> json(200, rd.getJSONObject("user"))
            // Only the first [limit] downloads come back. Any offset or page parameter is ignored,
            // unlike the real provider, which pages its downloads list with them.
            method == "GET" && path == "downloads" -> json(200, JSONArray(downloads.objects().take(limit)))
            // Each listed torrent is cut down to its "", "hash" and "status" keys. The real
            // provider's torrent list carries more of each torrent's summary, such as filename,
            // bytes, progress and links, and also honours offset and page, which this stub
            // ignores.
            method == "GET" && path == "torrents" -> json(200, JSONArray(torrents.objects().take(limit).map { JSONObject(it, arrayOf("", "hash", "status")) }))
            method == "GET" && path.startsWith("torrents/info/") -> json(200, torrent())
            method == "POST" && path == "torrents/addMagnet" -> {
                val hash = Regex("[0-9a-fA-F]{40}").find(r.form["magnet"].orEmpty())?.value?.lowercase() ?: throw Fail(400, "wrong_parameter")
                val files = sources.filter { sha1(it.getString("id")) == hash }.map {
                    JSONObject().put("", "").put("path", "/" + it.getString("releaseName") + ".mkv").put("bytes", it.optLong("releaseSizeBytes")).put("selected", 0)
                }
                // A new torrent starts directly in waiting_files_selection with no links. The real
                // provider can first report a magnet_conversion state while it fetches the
                // torrent's metadata.
                torrents.put(JSONObject().put("", "").put("hash", hash).put("status", "waiting_files_selection").put("files", JSONArray(files)).put("links", JSONArray()))
                // A successful add answers 201 with only a blank id. The real provider's addMagnet
                // answer also carries a "uri" for the new torrent.
                json(201, JSONObject().put("", ""))
            }
            method == "POST" && path.startsWith("torrents/selectFiles/") -> {
                val torrent = torrent()
                val chosen = r.form["files"].orEmpty().split(',')
                val files = torrent.getJSONArray("files").objects().onEach { it.put("selected", if ("all" in chosen || it.getString("") in chosen) 1 else 0) }
                // Selecting files moves the torrent to "downloaded" at once, with one link per
                // selected file. For example, choosing "all" on a torrent with two files yields
                // two links. The real provider may report queued or downloading states before a
                // torrent is downloaded.
                torrent.put("status", "downloaded").put("links", JSONArray(files.filter { it.getInt("selected") == 1 }
                    .map { "https://real-debrid.com/d/" + sha1(torrent.getString("hash") + it.getString("path")).take(13).uppercase() }))
                Reply(204, ByteArray(0), "application/json")
            }
            // A link that matches no entry in the data's downloads list fails here with 503
            // hoster_unavailable. The answer for a matching link is that stored entry as it
            // stands, not one built from the request.
            method == "POST" && path == "unrestrict/link" ->
                json(200, downloads.objects().firstOrNull { it.getString("link") == r.form["link"] } ?: throw Fail(503, "hoster_unavailable"))
            else -> throw Fail(404, "unknown_ressource")
        }
    }

    private fun withProgress(item: JSONObject): JSONObject {
        val copy = JSONObject(item.toString())
        val accepted = progress[item.getString("id")] ?: return copy
        return copy.put("positionSeconds", accepted.position).put("durationSeconds", accepted.duration)
            .put("completed", accepted.completed).put("updatedAt", accepted.updatedAt).put("sessionStartedAt", accepted.startedAt)
            .put("progressSessionId", accepted.sessionId).put("progressSequence", accepted.sequence)
    }

    private fun media(r: Req): Reply {
        val name = r.path.removePrefix("/media/")
        if (library.none { it.getString("fileName") == name } && sources.none { it.getString("releaseName") + ".mp4" == name }) {
            throw Fail(404, "media_not_found")
        }
        if (name in broken) throw Fail(503, "media_unavailable")
        if (breakingMedia.remove(name)) {
            broken += name
            return Reply(200, MEDIA.copyOf(MEDIA.size / 5), "video/mp4", length = MEDIA.size)
        }
        val size = MEDIA.size.toLong()
        val range = r.headers.getFirst("Range") ?: return Reply(200, MEDIA, "video/mp4", mapOf("Accept-Ranges" to "bytes"))
        val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())
        val first = match?.groupValues?.get(1).orEmpty()
        val last = match?.groupValues?.get(2).orEmpty()
        val (start, end) = when {
            match == null || first.isEmpty() && last.isEmpty() -> -1L to -1L
            first.isEmpty() -> (size - (last.toLongOrNull() ?: 0L)).coerceAtLeast(0L) to size - 1
            else -> (first.toLongOrNull() ?: size) to (last.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1))
        }
        if (start !in 0 until size || end < start) {
            return Reply(416, ByteArray(0), "video/mp4", mapOf("Content-Range" to "bytes */$size"))
        }
        return Reply(206, MEDIA.copyOfRange(start.toInt(), end.toInt() + 1), "video/mp4",
            mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/$size"))
    }

    /** A minute of real MP4 (Spanish and English audio, English and Spanish subtitles, no picture) for every file. */
    private val MEDIA: ByteArray by lazy { File(dir, "media.mp4").readBytes() }

    private fun artwork(path: String): Reply {
        // Only names ending in .png are served; anything else answers 404. The real image host
        // also serves .jpg files under the same /t/p/<size>/ paths.
        val match = Regex("/t/p/(w[0-9]{1,4}|original)/([A-Za-z0-9._-]+)\\.png").matchEntire(path) ?: throw Fail(404, "not_found")
        val size = match.groupValues[1]
        // The real image host scales the stored picture to the requested width. Here the size only
        // chooses a shape: "original" or w780 and wider give a 16×9 image, and anything narrower
        // gives 8×12. For example, w342 yields 8×12 and w1280 yields 16×9.
        val wide = size == "original" || size.drop(1).toInt() >= 780
        // The image is a generated solid colour taken from the name's hash, not a stored picture.
        // Two requests for the same name at different sizes give the same colour in different
        // shapes.
        return Reply(200, png(match.groupValues[2], if (wide) 16 else 8, if (wide) 9 else 12), "image/png",
            mapOf("Cache-Control" to "max-age=86400"))
    }

    /** A solid-colour RGB PNG whose colour comes from the name's hash. */
    private fun png(name: String, width: Int, height: Int): ByteArray {
        val rgb = name.hashCode()
        val pixels = ByteArrayOutputStream()
        repeat(height) { pixels.write(0); repeat(width) { pixels.write(rgb shr 16); pixels.write(rgb shr 8); pixels.write(rgb) } }
        val packed = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { zip -> zip.write(pixels.toByteArray()) } }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            out.write(int32(body.size)); out.write(typed); out.write(int32(CRC32().apply { update(typed) }.value.toInt()))
        }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", packed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun summary(title: JSONObject): JSONObject {
        val id = title.getString("id")
        return JSONObject().put("id", id).put("type", title.getString("type")).put("title", title.getString("title"))
            .put("overview", title.optString("overview")).put("year", title.getString("releaseDate").take(4).toInt())
            .put("rating", title.optDouble("rating")).put("genres", title.getJSONArray("genres"))
            .put("runtimeMinutes", title.optInt("runtimeMinutes"))
            .put("poster", "https://$IMAGES/t/p/w342/$id-poster.png").put("backdrop", "https://$IMAGES/t/p/w1280/$id-backdrop.png")
            .put("contentRating", title.optString("contentRating")).put("releaseDate", title.getString("releaseDate"))
            .put("detailsLoaded", false)
    }

    private fun catalogOf(title: JSONObject, season: Int?, episode: Int?): JSONObject {
        val summary = summary(title)
        return JSONObject().put("titleId", title.getString("id")).put("title", title.getString("title"))
            .put("type", title.getString("type")).put("poster", summary.getString("poster"))
            .put("backdrop", summary.getString("backdrop")).put("seasonNumber", season).put("episodeNumber", episode)
    }

    private fun displayName(title: JSONObject, season: Int?, episode: Int?) =
        if (season == null || episode == null) "${title.getString("title")} (${title.getString("releaseDate").take(4)})"
        else "%s S%02dE%02d".format(title.getString("title"), season, episode)

    /** A season's episodes: dates from "dates" or weekly from "start", titles from "names" or "Episode N". */
    private fun episodesOf(title: JSONObject, season: JSONObject): List<JSONObject> {
        val id = title.getString("id")
        val number = season.getInt("number")
        val names = season.optJSONArray("names").strings()
        val dates = season.optJSONArray("dates").strings()
        return (1..season.getInt("count")).map { n ->
            val name = names.getOrNull(n - 1) ?: "Episode $n"
            JSONObject().put("id", "$id-s$number-e$n").put("episodeNumber", n).put("seasonNumber", number).put("title", name)
                .put("overview", "${title.getString("title")}, season $number, episode $n: $name.")
                .put("still", "https://$IMAGES/t/p/w300/$id-s$number-e$n.png").put("runtimeMinutes", title.optInt("runtimeMinutes"))
                .put("releaseDate", dates.getOrNull(n - 1) ?: LocalDate.parse(season.getString("start")).plusWeeks(n - 1L).toString())
        }
    }

    // Updates: stubs/update.apk is a real APK for tv.tornelia.app, versionCode 38, versionName
    // 0.7.0-beta.10 (no code), packed by aapt and signed by apksigner (v1 to v3) with a stand-in key.
    private const val UPDATE_PATH = "/updates/tornelia-tv-38.apk"

    private fun loadUpdate() {
        val file = File(dir, "update.apk")
        updateApk = file.readBytes()
        // The signer is read from the v1 (JAR) signature, which names the same certificate as v2/v3.
        val signer = JarFile(file, true).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners.single().signerCertPath.certificates.first().encoded
        }
        updateRelease = JSONObject().put("versionCode", 38).put("versionName", "0.7.0-beta.10").put("bytes", updateApk.size)
            .put("sha256", sha256(updateApk)).put("signerSha256", sha256(signer)).put("url", "https://$SERVER$UPDATE_PATH")
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun knownTitle(id: String?): JSONObject =
        titles[id ?: throw Fail(400, "invalid_request")] ?: throw Fail(404, "title_not_found")

    private fun page(items: List<JSONObject>, r: Req): JSONObject {
        val limit = r.int("limit", 1..100, "invalid_limit") ?: 20
        val page = r.int("page", 1..100, "invalid_page") ?: 1
        val from = (page - 1) * limit
        return JSONObject().put("items", JSONArray(items.drop(from).take(limit))).put("hasMore", items.size > from + limit).put("page", page)
    }

    private fun error(status: Int, code: String) =
        json(status, JSONObject().put("code", code).put("message", code.replace('_', ' ').replaceFirstChar(Char::uppercase)))

    private fun json(status: Int, body: Any, headers: Map<String, String> = emptyMap()) =
        Reply(status, body.toString().toByteArray(), "application/json; charset=utf-8", headers)

    private fun params(text: String) = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun today() = LocalDate.now(ZoneOffset.UTC).toString()

    /** A data file's date; "today-N" is N days before the day the data loads, so that new titles stay new. */
    private fun date(text: String) =
        if (text.startsWith("today-")) LocalDate.parse(today()).minusDays(text.removePrefix("today-").toLong()).toString() else text

    private fun int32(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
}
