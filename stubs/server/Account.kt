// Accounts and the small endpoints: register.php, login.php, logout.php, subscription.php,
// media.php, logs.php and app.php.
package standin.server

import com.google.gson.Gson
import java.security.SecureRandom

private val random = SecureRandom()
private val gson = Gson()
private val USERNAME = Regex("^[A-Za-z0-9_.-]{3,32}$")
private val IMAGE_EXTS = mapOf(
    "image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "image/heic" to "heic",
)
private val AUDIO_EXTS = mapOf("audio/mp4" to "m4a", "audio/mpeg" to "mp3", "audio/ogg" to "ogg", "audio/wav" to "wav")

internal fun Backend.issueToken(u: User): AuthToken {
    val bytes = ByteArray(24).also { random.nextBytes(it) }
    val token = bytes.joinToString("") { "%02x".format(it) }
    val t = now()
    return AuthToken(token, u.id, t, t + TOKEN_TTL_DAYS * DAY_MS).also { tokens[token] = it }
}

internal fun Backend.sessionPolicy(t: AuthToken) = linkedMapOf(
    "idle_timeout_days" to IDLE_TIMEOUT_DAYS,
    "max_age_days" to TOKEN_TTL_DAYS,
    "web_idle_minutes" to 60,
    "expires_at" to fmt(t.expiresAt),
    "expires_at_epoch" to t.expiresAt / 1000, // the app stores this in seconds
    "last_used_at" to fmt(t.lastUsedAt),
)

/** The token behind an Authorization header, or HTTP 401. */
internal fun Backend.authenticate(header: String?): AuthToken {
    val token = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
    if (token.isNullOrEmpty()) fail("Authentication required", status = 401)
    val t = tokens[token] ?: fail("Invalid or expired token", status = 401)
    val n = now()
    if (n >= t.expiresAt || n - t.lastUsedAt > IDLE_TIMEOUT_DAYS * DAY_MS || users[t.userId] == null) {
        tokens.remove(token)
        fail("Session expired, please sign in again", status = 401)
    }
    t.lastUsedAt = n
    return t
}

internal fun Backend.createUser(
    username: String,
    email: String,
    password: String,
    nickname: String,
    instrument: String,
    genre: String,
): User {
    if (!USERNAME.matches(username)) fail("Username must be 3-32 letters, digits, '.', '_' or '-'")
    if (users.values.any { it.username.equals(username, ignoreCase = true) }) fail("Username already taken")
    if (!email.contains('@')) fail("A valid email is required")
    if (users.values.any { it.email.equals(email, ignoreCase = true) }) fail("Email already registered")
    if (password.length < 6) fail("Password must be at least 6 characters")
    if (instrument.isBlank()) fail("Choose a primary instrument")
    val id = nextId("user")
    return User(id, username, email, sha256("$id:$password")).also {
        it.nickname = nickname.ifBlank { username }.take(40)
        it.primaryInstrument = instrument
        it.preferredGenre = genre.ifBlank { "Any" }
        users[id] = it
    }
}

internal fun Backend.register(p: Params): Map<String, Any?> {
    if (p.bool("accept_terms") != true) fail("You must accept the User Agreement to register")
    val u = createUser(
        p.str("username").orEmpty(), p.str("email").orEmpty(), p.raw("password").orEmpty(),
        p.str("nickname").orEmpty(), p.str("primary_instrument").orEmpty(), p.str("preferred_genre").orEmpty(),
    )
    u.firstName = p.str("first_name").orEmpty()
    u.lastName = p.str("last_name").orEmpty()
    u.termsVersion = termsVersion
    u.termsAcceptedAt = now()
    val t = issueToken(u)
    return ok(
        "token" to t.token,
        "expires_at" to fmt(t.expiresAt),
        "user" to apiUser(u),
        "subscription" to subscription(u),
        "message" to "Welcome to JamHero, ${u.nickname}!",
    )
}

internal fun Backend.login(p: Params): Map<String, Any?> {
    val name = p.str("username").orEmpty()
    val password = p.raw("password").orEmpty()
    if (name.isEmpty() || password.isEmpty()) fail("Username and password are required", status = 400)
    val u = users.values.firstOrNull { it.username.equals(name, true) || it.email.equals(name, true) }
    // 401 is what the app maps to "Invalid username or password".
    if (u == null || u.passwordHash != sha256("${u.id}:$password")) fail("Invalid username or password", status = 401)
    val t = issueToken(u)
    return ok("token" to t.token, "expires_at" to fmt(t.expiresAt), "user" to apiUser(u))
}

internal fun Backend.subscriptionApi(c: Call): Map<String, Any?> {
    val u = c.user
    when (c.p.str("action")) {
        "status" -> {}
        "start_trial" -> {
            if (u.trialUsed) fail("The free trial has already been used on this account")
            if (isPro(u)) fail("You already have JamHero Pro")
            u.trialUsed = true
            u.proUntil = now() + TRIAL_DAYS * DAY_MS
            u.proSource = "trial"
            return ok("subscription" to subscription(u), "message" to "Your $TRIAL_DAYS-day Pro trial has started")
        }
        "verify_google_play" -> {
            val token = c.p.text("purchase_token") ?: fail("purchase_token is required")
            val product = c.p.text("product_id") ?: PRODUCT_ID
            if (product != PRODUCT_ID) fail("Unknown product $product")
            val owner = paidTokens[token]
            // Only tokens a test marked as paid verify, and each for one account.
            if (owner == null || (owner != 0 && owner != u.id)) fail("Purchase could not be verified")
            if (owner == 0) {
                paidTokens[token] = u.id
                u.proUntil = maxOf(u.proUntil, now()) + PAID_DAYS * DAY_MS
                u.proSource = "google_play"
            }
            return ok("subscription" to subscription(u), "message" to "JamHero Pro is active")
        }
        else -> fail("Unknown action", status = 400)
    }
    return ok("subscription" to subscription(u))
}

private fun Backend.mediaLists(u: User, base: String, vararg extra: Pair<String, Any?>) = ok(
    "avatar_url" to u.avatar?.let { base + "files/" + it.name },
    "gallery" to mediaOf(u.id, "photo").map { mediaPayload(it, base) },
    "media" to media.values.filter { it.ownerId == u.id }.map { mediaPayload(it, base) },
).apply { putAll(extra) }

internal fun Backend.mediaApi(c: Call): Map<String, Any?> {
    val u = c.user
    val action = c.p.str("action") ?: "list"
    if (action.startsWith("upload_") && u.termsVersion != termsVersion) {
        fail("Accept the User Agreement before uploading.", "terms_required" to true)
    }
    fun file(part: String, kind: String, exts: Map<String, String>): StoredFile {
        val f = c.parts[part] ?: fail("No $part file received")
        if (f.bytes.isEmpty()) fail("The $part file is empty")
        if (f.bytes.size > 20 * 1024 * 1024) fail("The $part file is too large (20 MB max)")
        val type = f.contentType?.substringBefore(';')?.lowercase() ?: "application/octet-stream"
        if (!type.startsWith("$kind/")) fail("Expected an $kind file, got $type")
        return storeFile(f.bytes, type, exts[type] ?: f.filename?.substringAfterLast('.', "bin") ?: "bin")
    }
    return when (action) {
        "list" -> mediaLists(u, c.base)
        "upload_avatar" -> {
            u.avatar?.let { files.remove(it.name) }
            u.avatar = file("photo", "image", IMAGE_EXTS)
            val url = c.base + "files/" + u.avatar!!.name
            mediaLists(u, c.base, "url" to url, "message" to "Profile photo updated")
        }
        "upload_gallery", "upload_audio" -> {
            val photo = action == "upload_gallery"
            val type = if (photo) "photo" else "audio"
            val max = if (photo) 12 else 10
            if (mediaOf(u.id, type).size >= max) fail("You can keep at most $max ${type}s; delete one first")
            val f = if (photo) {
                file("photo", "image", IMAGE_EXTS)
            } else {
                file("audio", "audio", AUDIO_EXTS)
            }
            val m = Media(nextId("media"), u.id, type, c.p.text("caption")?.take(120), f).also { media[it.id] = it }
            mediaLists(u, c.base, "media_id" to m.id, "url" to c.base + "files/" + f.name, "message" to "Uploaded")
        }
        "delete" -> {
            val m = media[c.p.reqInt("media_id")]?.takeIf { it.ownerId == u.id } ?: fail("Media not found")
            media.remove(m.id)
            files.remove(m.file.name)
            mediaLists(u, c.base, "media_id" to m.id, "message" to "Deleted")
        }
        "clear_avatar" -> {
            u.avatar?.let { files.remove(it.name) }
            u.avatar = null
            mediaLists(u, c.base, "message" to "Profile photo removed")
        }
        else -> fail("Unknown action", status = 400)
    }
}

internal fun Backend.logsApi(c: Call): Map<String, Any?> {
    val entries = c.p.json.get("entries")?.takeIf { it.isJsonArray }?.asJsonArray ?: fail("entries is required")
    if (entries.size() > 200) fail("At most 200 entries per request")
    var inserted = 0
    for (e in entries) {
        val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: continue
        val p = Params(o)
        val message = p.text("message") ?: continue
        @Suppress("UNCHECKED_CAST")
        val context = o.get("context")?.takeIf { it.isJsonObject }
            ?.let { gson.fromJson(it, Map::class.java) as Map<String, Any?> }
        logs += ClientLogRecord(
            c.user.id, p.text("level") ?: "error", p.text("category")?.take(64) ?: "general", message.take(500),
            p.str("detail")?.take(8000), context, p.text("platform") ?: "android", p.text("app_version"),
            p.text("device_info"), now(),
        )
        inserted++
    }
    return ok("inserted" to inserted, "message" to "$inserted log entries stored")
}

internal fun Backend.appApi(p: Params, base: String): Map<String, Any?> {
    if (p.str("action") != "check_update") fail("Unknown action", status = 400)
    val code = p.int("version_code") ?: fail("version_code is required")
    val r = release
    return ok(
        "update" to linkedMapOf(
            "available" to (r != null && code < r.versionCode),
            "required" to (r != null && code < r.minVersionCode),
        ),
        "release" to linkedMapOf(
            "version_code" to (r?.versionCode ?: 0),
            "version_name" to r?.versionName,
            "release_notes" to r?.notes,
            "download_url" to r?.apk?.let { base + "downloads/" + it.name },
            "apk_available" to (r?.apk != null),
        ),
    )
}
