// BackendStandIn: a small working stand-in for the JamHero backend (api/mobile/*.php), written from
// the app's client classes, for tests and the start command; binds 127.0.0.1 only.
// State lives in memory (Model.kt); endpoints: Account.kt, Social.kt, Jam.kt, SongBuilder.kt.
package standin.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val MAX_BODY = 200 * 1024 * 1024
private val ENDPOINTS = setOf(
    "login", "register", "logout", "musician", "chat", "jam", "gig", "subscription", "media", "logs", "app",
)

class BackendStandIn(freeChatDailyLimit: Int = 10) {
    private val backend = Backend(freeChatDailyLimit)
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Base URL ending in "/app/", or null before [start]. */
    val baseUrl: String? get() = server?.let { "http://127.0.0.1:${it.address.port}/app/" }

    /** Binds 127.0.0.1 on [port] (0 picks a free one) and returns the base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "Already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        // Daemon threads, so a test JVM or the start command exits without calling stop().
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "jamhero-standin").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return baseUrl!!
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** verify_google_play accepts [token] from now on (once, for the first account that sends it). */
    fun markPurchasePaid(token: String): Unit = synchronized(backend) { backend.paidTokens.putIfAbsent(token, 0) }

    /** The release app.php reports; [apk] bytes are served at its download_url. */
    fun setLatestRelease(
        versionCode: Int,
        versionName: String,
        minVersionCode: Int,
        releaseNotes: String?,
        apk: ByteArray?,
    ): Unit = synchronized(backend) {
        val file = apk?.let { StoredFile("jamhero-$versionName.apk", "application/vnd.android.package-archive", it) }
        backend.release = Release(versionCode, versionName, minVersionCode, releaseNotes, file)
    }

    /** Publishes a new User Agreement version; everyone must accept it again before uploading. */
    fun setTermsVersion(version: String): Unit = synchronized(backend) { backend.termsVersion = version }

    /** Creates an account (terms accepted) without HTTP and returns its user id. */
    fun seedUser(
        username: String,
        password: String,
        nickname: String = username,
        primaryInstrument: String = "Guitar",
        preferredGenre: String = "Any",
    ): Int = synchronized(backend) {
        val email = "$username@standin.test"
        val u = backend.createUser(username, email, password, nickname, primaryInstrument, preferredGenre)
        u.termsVersion = backend.termsVersion
        u.termsAcceptedAt = now()
        u.id
    }

    /** Gives [userId] Pro for [days] days, as a paid purchase would. */
    fun grantPro(userId: Int, days: Int = 30): Unit = synchronized(backend) {
        val u = backend.user(userId)
        u.proUntil = maxOf(u.proUntil, now()) + days * DAY_MS
        u.proSource = "granted"
    }

    /** Puts [userId] online at a point, as go_online would. */
    fun placeUser(userId: Int, latitude: Double, longitude: Double, lookingNow: Boolean = false): Unit =
        synchronized(backend) {
            backend.user(userId).apply {
                lat = latitude
                lng = longitude
                online = true
                this.lookingNow = lookingNow
                locationUpdatedAt = now()
            }
        }

    /** Every entry logs.php stored, oldest first. */
    fun logEntries(): List<ClientLogRecord> = synchronized(backend) { backend.logs.toList() }

    private fun handle(ex: HttpExchange) {
        try {
            val full = ex.requestURI.path
            val path = if (full.startsWith("/app/")) full.removePrefix("/app/") else fail("Not found", status = 404)
            when {
                path.startsWith("api/mobile/") && path.endsWith(".php") -> {
                    sendJson(ex, 200, api(ex, path.removePrefix("api/mobile/").removeSuffix(".php")))
                }
                path.startsWith("files/") -> serve(ex, synchronized(backend) { backend.files[path.substring(6)] })
                path.startsWith("downloads/") -> {
                    serve(ex, synchronized(backend) { backend.release?.apk?.takeIf { it.name == path.substring(10) } })
                }
                path == "terms" -> serve(ex, StoredFile("terms", "text/plain; charset=utf-8", TERMS_TEXT.toByteArray()))
                else -> fail("Not found", status = 404)
            }
        } catch (e: ApiError) {
            sendJson(ex, e.status, e.body)
        } catch (e: Exception) {
            e.printStackTrace()
            sendJson(ex, 500, mapOf("ok" to false, "error" to "Stand-in error: ${e.message}"))
        }
    }

    private fun api(ex: HttpExchange, endpoint: String): Map<String, Any?> {
        if (endpoint !in ENDPOINTS) fail("Not found", status = 404)
        val get = ex.requestMethod == "GET"
        if (ex.requestMethod != "POST" && !(get && endpoint == "media")) fail("Method not allowed", status = 405)
        val body = ex.requestBody.readNBytes(MAX_BODY + 1)
        if (body.size > MAX_BODY) fail("Request body too large", status = 413)
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        var parts = emptyMap<String, Part>()
        val text = if (type.startsWith("multipart/", true)) "" else String(body, Charsets.UTF_8).trim()
        val json = when {
            type.startsWith("multipart/form-data", true) -> parseMultipart(body, type).also { parts = it.second }.first
            text.isEmpty() -> JsonObject()
            // A JSON object is read as JSON whatever the Content-Type says (curl -d sends form-urlencoded).
            text.startsWith("{") -> runCatching { JsonParser.parseString(text).asJsonObject }
                .getOrElse { fail("Request body must be a JSON object", status = 400) }
            type.startsWith("application/x-www-form-urlencoded", true) -> formFields(text)
            else -> fail("Request body must be a JSON object", status = 400)
        }
        // GET media.php?action=list and the like: query fields fill in what the body lacks.
        ex.requestURI.rawQuery?.let { formFields(it) }?.entrySet()?.forEach { (k, v) ->
            if (!json.has(k)) json.add(k, v)
        }
        val p = Params(json)
        // URLs in replies use the Host the client called, so an emulator (10.0.2.2) gets reachable links.
        val base = "http://${ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"}/app/"
        return synchronized(backend) {
            when (endpoint) {
                "login" -> backend.login(p)
                "register" -> backend.register(p)
                "app" -> backend.appApi(p, base) // the update check also runs before sign-in
                else -> {
                    val token = backend.authenticate(ex.requestHeaders.getFirst("Authorization"))
                    // Room calls name the platform; else the app's X-JamHero-Client header; Android by default.
                    val header = ex.requestHeaders.getFirst("X-JamHero-Client")
                    val platform = (p.text("platform") ?: p.text("client_platform") ?: header)?.lowercase() ?: "android"
                    val c = Call(backend.user(token.userId), token, p, base, platform, parts)
                    when (endpoint) {
                        "logout" -> {
                            backend.tokens.remove(token.token)
                            ok("message" to "Signed out")
                        }
                        "musician" -> backend.musicianApi(c)
                        "chat" -> backend.chatApi(c)
                        "jam" -> backend.jamApi(c)
                        "gig" -> backend.gigApi(c)
                        "subscription" -> backend.subscriptionApi(c)
                        "media" -> backend.mediaApi(c)
                        else -> backend.logsApi(c)
                    }
                }
            }
        }
    }

    private fun formFields(s: String) = JsonObject().apply {
        s.split('&').filter { it.isNotEmpty() }.forEach {
            val value = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            addProperty(URLDecoder.decode(it.substringBefore('='), "UTF-8"), value)
        }
    }

    private fun serve(ex: HttpExchange, file: StoredFile?) {
        if (file == null) fail("Not found", status = 404)
        if (ex.requestMethod != "GET") fail("Method not allowed", status = 405)
        ex.responseHeaders.set("Content-Type", file.contentType)
        ex.sendResponseHeaders(200, if (file.bytes.isEmpty()) -1 else file.bytes.size.toLong())
        ex.responseBody.use { it.write(file.bytes) }
    }

    private fun sendJson(ex: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val TERMS_TEXT = "JamHero User Agreement (stand-in)\n\n" +
            "Upload only media you own. Be respectful. Meet other musicians in public places.\n"
    }
}
