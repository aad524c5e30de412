// In-memory state of the JamHero backend stand-in, and the payload builders every endpoint shares.
// Keys follow the app's data/remote/*Response.kt and *Payload.kt classes.
package standin.server

import com.google.gson.JsonObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

internal const val DAY_MS = 24L * 60 * 60 * 1000
internal const val TOKEN_TTL_DAYS = 30L
internal const val IDLE_TIMEOUT_DAYS = 14L
internal const val TRIAL_DAYS = 14
internal const val PAID_DAYS = 30
internal const val PRODUCT_ID = "jamhero_pro_monthly"
internal val INSTRUMENTS = listOf(
    "Vocals", "Guitar", "Bass", "Drums", "Keys", "Piano", "Violin", "Cello", "Saxophone", "Trumpet",
    "Trombone", "Flute", "Clarinet", "Ukulele", "Banjo", "Mandolin", "Harmonica", "DJ", "Producer", "Other",
)
internal val GENRES = listOf(
    "Any", "Rock", "Blues", "Jazz", "Funk", "Soul", "R&B", "Country", "Folk", "Metal", "Punk", "Reggae",
    "Hip Hop", "Electronic", "Classical", "World", "Latin", "Gospel", "Indie", "Other",
)
internal val LEVELS = listOf("beginner", "intermediate", "advanced", "pro")
internal val PRIVACY_MODES = listOf("standard", "approximate", "friends_only", "hidden")

internal fun now() = System.currentTimeMillis()

internal val TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

// The app parses these strings as wall-clock time in the device zone.
internal fun fmt(ms: Long): String =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(TIME_FMT)

internal fun startOfToday(): Long = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

internal fun round1(v: Double) = round(v * 10) / 10

internal fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}

internal fun directionsUrl(lat: Double?, lng: Double?, place: String?): String? = when {
    lat != null && lng != null -> "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"
    !place.isNullOrBlank() -> "https://www.google.com/maps/dir/?api=1&destination=" + URLEncoder.encode(place, "UTF-8")
    else -> null
}

/** A refusal; the router writes [body] with [status]. */
internal class ApiError(val status: Int, val body: Map<String, Any?>) : RuntimeException(body["error"] as? String)

// Business refusals stay HTTP 200 so Retrofit parses them; only auth and bad requests use error codes.
internal fun fail(error: String, vararg extra: Pair<String, Any?>, status: Int = 200): Nothing =
    throw ApiError(status, linkedMapOf<String, Any?>("ok" to false, "error" to error).apply { putAll(extra) })

internal fun ok(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> =
    linkedMapOf<String, Any?>("ok" to true).apply { putAll(pairs) }

/** Request fields, from a JSON body or multipart/form fields alike (forms send every value as text). */
internal class Params(val json: JsonObject) {
    fun raw(k: String): String? = json.get(k)?.takeIf { it.isJsonPrimitive }?.asString // untrimmed, for passwords
    fun str(k: String): String? = raw(k)?.trim()
    fun text(k: String): String? = str(k)?.takeIf { it.isNotEmpty() }
    fun int(k: String): Int? = str(k)?.toDoubleOrNull()?.takeIf { it.isFinite() }?.toInt()
    fun dbl(k: String): Double? = str(k)?.toDoubleOrNull()?.takeIf { it.isFinite() }
    fun bool(k: String): Boolean? = when (str(k)?.lowercase()) {
        "true", "1", "yes", "on" -> true
        "false", "0", "no", "off" -> false
        else -> null
    }
    fun ints(k: String): List<Int> = json.get(k)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt() }.orEmpty()
    fun reqInt(k: String): Int = int(k) ?: fail("$k is required")
}

internal class Part(val filename: String?, val contentType: String?, val bytes: ByteArray)

internal class Call(
    val user: User,
    val token: AuthToken,
    val p: Params,
    val base: String,
    val platform: String,
    val parts: Map<String, Part> = emptyMap(),
)

internal class StoredFile(val name: String, val contentType: String, val bytes: ByteArray)

internal class User(val id: Int, val username: String, val email: String, var passwordHash: String) {
    var firstName = ""
    var lastName = ""
    var nickname = username
    var bio: String? = null
    var preferredGenre = "Any"
    var primaryInstrument = "Guitar"
    var secondaryInstrument: String? = null
    var musicianshipLevel = "intermediate"
    var heroPoints = 0.0
    var discoverable = true
    var termsVersion: String? = null
    var termsAcceptedAt: Long? = null
    var avatar: StoredFile? = null
    var online = false
    var lat: Double? = null
    var lng: Double? = null
    var accuracyM: Double? = null
    var lookingNow = false
    var privacyMode = "standard"
    var locationUpdatedAt: Long? = null
    var safetyDismissed = false
    var trialUsed = false
    var proUntil = 0L
    var proSource: String? = null
}

internal class AuthToken(val token: String, val userId: Int, val createdAt: Long, val expiresAt: Long) {
    var lastUsedAt = createdAt
}

internal class Media(val id: Int, val ownerId: Int, val type: String, val caption: String?, val file: StoredFile)

internal class Message(val id: Int, val from: Int, val to: Int, val body: String, val createdAt: Long)

internal class Member(val userId: Int, val role: String, var platform: String? = null)

internal class Invite(val id: Int, val jamId: Int, val userId: Int, var status: String)

internal class Jam(val id: Int, val conductorId: Int, var title: String, val kind: String) {
    var description: String? = null
    var genre: String? = null
    var scheduledAt = fmt(now())
    var locationName: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var tempoBpm: Int? = null
    var musicalKey: String? = null
    var bars: Int? = null
    var status = "scheduled"
    var phase = "idle"
    var syncEpochMs: Long? = null
    var stoppedAtMs: Long? = null
    var localSync = false
    var clickTrackMode = "off"
    var overdubOffsetMs = 0
    var pendingTakeLabel: String? = null
    var take = 0
    var export: StoredFile? = null
    var plan: Plan? = null
    val members = linkedMapOf<Int, Member>()
    val isOpenMic get() = kind == "open_mic"
}

internal class Track(
    val id: Int,
    val jamId: Int,
    val userId: Int,
    val kind: String,
    val take: Int,
    var takeLabel: String,
    val durationMs: Int,
    val syncOffsetMs: Int,
    val file: StoredFile,
) {
    val uploadedAt = now()
    var trimStartMs = 0
    var trimEndMs = durationMs
    var gainDb = 0f
    var muted = false
    var solo = false
}

internal class Gig(val id: Int, val posterId: Int, val title: String) {
    var description: String? = null
    var genre: String? = null
    var instrumentNeeded: String? = null
    var payAmount = 0.0
    var gigDatetime: String? = null
    var locationName: String? = null
    var minHeroPoints = 0.0
    var status = "open"
    val applications = linkedMapOf<Int, String>() // applicant id -> status
}

internal class Release(
    val versionCode: Int,
    val versionName: String,
    val minVersionCode: Int,
    val notes: String?,
    val apk: StoredFile?,
)

/** One entry posted to logs.php, as the stand-in stored it. */
data class ClientLogRecord(
    val userId: Int,
    val level: String,
    val category: String,
    val message: String,
    val detail: String?,
    val context: Map<String, Any?>?,
    val platform: String,
    val appVersion: String?,
    val deviceInfo: String?,
    val receivedAtMs: Long,
)

/** All state; every access happens while holding this object's monitor (see BackendStandIn). */
internal class Backend(val freeChatDailyLimit: Int) {
    private val seq = HashMap<String, Int>()
    val users = linkedMapOf<Int, User>()
    val tokens = HashMap<String, AuthToken>()
    val files = HashMap<String, StoredFile>()
    val media = linkedMapOf<Int, Media>()
    val friends = HashSet<Pair<Int, Int>>()
    val swipes = HashMap<Pair<Int, Int>, String>()
    val messages = ArrayList<Message>()
    val jams = linkedMapOf<Int, Jam>()
    val invites = linkedMapOf<Int, Invite>()
    val tracks = linkedMapOf<Int, Track>()
    val gigs = linkedMapOf<Int, Gig>()
    val paidTokens = HashMap<String, Int>() // purchase token -> redeeming user id, 0 while unredeemed
    val logs = ArrayList<ClientLogRecord>()
    var termsVersion = "1"
    var release: Release? = null

    fun nextId(kind: String): Int = (seq[kind] ?: 0).plus(1).also { seq[kind] = it }

    fun user(id: Int?): User = users[id] ?: fail("User not found")

    fun isFriend(a: Int, b: Int) = Pair(minOf(a, b), maxOf(a, b)) in friends

    fun friendIds(u: Int): List<Int> = friends.mapNotNull { (a, b) -> if (a == u) b else if (b == u) a else null }

    fun isPro(u: User) = u.proUntil > now()

    fun storeFile(bytes: ByteArray, contentType: String, ext: String): StoredFile {
        // Unguessable names, so the file URLs can be fetched without a token (the APK download sends none).
        val name = java.util.UUID.randomUUID().toString().replace("-", "") + "." + ext
        return StoredFile(name, contentType, bytes).also { files[name] = it }
    }

    fun subscription(u: User): Map<String, Any?> {
        val pro = isPro(u)
        return linkedMapOf(
            "tier" to if (!pro) "free" else if (u.proSource == "trial") "trial" else "pro",
            "is_pro" to pro,
            "pro_expires_at" to u.proUntil.takeIf { pro }?.let(::fmt),
            "trial_available" to (!u.trialUsed && !pro),
            "trial_days" to TRIAL_DAYS,
            "price_monthly_cad" to 4.99,
            "google_play_product_id" to PRODUCT_ID,
            "free_features" to listOf("discovery", "swipe_matching", "friend_chat_daily_limit", "join_open_mics"),
            "pro_features" to listOf("unlimited_friend_chat", "create_jam_sessions", "gigs", "full_profile_previews"),
        )
    }

    fun terms(u: User, base: String): Map<String, Any?> {
        val accepted = u.termsVersion == termsVersion
        return linkedMapOf(
            "accepted" to accepted,
            "needs_acceptance" to !accepted,
            "version" to termsVersion,
            "accepted_version" to u.termsVersion,
            "accepted_at" to u.termsAcceptedAt?.let(::fmt),
            "terms_url" to base + "terms",
            "summary" to listOf(
                "Upload only photos and audio you own or may share.",
                "No harassment, hate or explicit content.",
                "Meet other musicians in public places.",
            ),
        )
    }

    fun safety(u: User, base: String): Map<String, Any?> = linkedMapOf(
        "show_warning" to !u.safetyDismissed,
        "version" to "1",
        "terms_url" to base + "terms",
        "bullets" to listOf(
            "Meet in a public place such as a rehearsal studio or cafe.",
            "Tell a friend where you are going.",
            "Never share your home address with someone you have not met.",
        ),
    )

    fun locationStatus(u: User, base: String): Map<String, Any?> = linkedMapOf(
        "is_online" to u.online,
        "looking_now" to (u.online && u.lookingNow),
        "visibility" to when (u.privacyMode) {
            "hidden" -> "hidden"
            "friends_only" -> "friends"
            else -> "public"
        },
        "updated_at" to u.locationUpdatedAt?.let(::fmt),
        "privacy_mode" to u.privacyMode,
        "can_be_tracked" to (u.online && u.privacyMode != "hidden"),
        "meeting_safety" to safety(u, base),
    )

    fun profile(u: User, base: String): Map<String, Any?> = linkedMapOf(
        "nickname" to u.nickname,
        "bio" to u.bio,
        "preferred_genre" to u.preferredGenre,
        "primary_instrument" to u.primaryInstrument,
        "secondary_instrument" to u.secondaryInstrument,
        "musicianship_level" to u.musicianshipLevel,
        "hero_points" to u.heroPoints,
        "is_discoverable" to u.discoverable,
        "avatar_url" to u.avatar?.let { base + "files/" + it.name },
    )

    fun apiUser(u: User) = linkedMapOf("id" to u.id, "username" to u.username, "nickname" to u.nickname)

    /** Distance from a viewer's point, or null when either side has no coordinates. */
    fun distanceKm(lat: Double?, lng: Double?, t: User): Double? =
        if (lat == null || lng == null || t.lat == null || t.lng == null) {
            null
        } else {
            haversineKm(lat, lng, t.lat!!, t.lng!!)
        }

    // Friends see exact coordinates (unless the target chose approximate); everyone else a ~1 km grid.
    fun location(viewer: User, t: User, fromLat: Double?, fromLng: Double?): Map<String, Any?>? {
        val friend = isFriend(viewer.id, t.id)
        val shared = t.privacyMode != "hidden" && (friend || t.privacyMode != "friends_only")
        val visible = t.online && t.lat != null && shared
        if (!visible) return if (friend) linkedMapOf("is_friend" to true, "is_online" to t.online) else null
        val exact = friend && t.privacyMode != "approximate"
        val lat = if (exact) t.lat!! else round(t.lat!! * 100) / 100
        val lng = if (exact) t.lng!! else round(t.lng!! * 100) / 100
        return linkedMapOf(
            "latitude" to lat,
            "longitude" to lng,
            "distance_km" to distanceKm(fromLat, fromLng, t)?.let(::round1),
            "visibility" to if (exact) "exact" else "approximate",
            "looking_now" to t.lookingNow,
            "is_friend" to friend,
            "is_online" to true,
            "approximate" to !exact,
            "directions_url" to if (exact) directionsUrl(lat, lng, null) else null,
        )
    }

    fun musician(viewer: User, t: User, base: String, fromLat: Double? = viewer.lat, fromLng: Double? = viewer.lng) =
        linkedMapOf<String, Any?>(
            "user_id" to t.id,
            "nickname" to t.nickname,
            "preferred_genre" to t.preferredGenre,
            "primary_instrument" to t.primaryInstrument,
            "secondary_instrument" to t.secondaryInstrument,
            "musicianship_level" to t.musicianshipLevel,
            "hero_points" to t.heroPoints,
            "bio" to t.bio,
            "avatar_url" to t.avatar?.let { base + "files/" + it.name },
            "location" to location(viewer, t, fromLat, fromLng),
        )

    fun mediaPayload(m: Media, base: String) = linkedMapOf(
        "id" to m.id,
        "media_type" to m.type,
        "caption" to m.caption,
        "url" to base + "files/" + m.file.name,
    )

    fun mediaOf(u: Int, type: String) = media.values.filter { it.ownerId == u && it.type == type }

    fun chatQuota(u: User): Map<String, Any?> {
        val pro = isPro(u)
        val since = startOfToday()
        val sent = messages.count { it.from == u.id && it.createdAt >= since }
        val remaining = if (pro) null else (freeChatDailyLimit - sent).coerceAtLeast(0)
        return linkedMapOf(
            "is_pro" to pro,
            "daily_limit" to if (pro) null else freeChatDailyLimit,
            "sent_today" to sent,
            "remaining_today" to remaining,
            "can_send" to (pro || remaining!! > 0),
        )
    }
}
