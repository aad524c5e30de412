/*
 * Keeps the login session, user settings and the backend address in one Preferences DataStore, and
 * exposes them as flows, blocking getters and suspend writers. saveLogin writes the token and
 * session limits, applySessionPolicy updates those limits later, touchActivity resets the idle
 * clock, and logout removes only the session keys. isSessionValidSync reads these keys back to
 * decide whether a stored token still counts, checking idle time, then epoch expiry, then text
 * expiry. Each Sync method blocks the calling thread with runBlocking until the store has been
 * read or written.
 */
package com.zalbefen.jamhero.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/** The app's one preferences file; every setting below lives in it. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "jamhero_settings")

class SettingsRepository(private val context: Context) {

    private val keyToken = stringPreferencesKey("auth_token")
    private val keyUsername = stringPreferencesKey("username")
    private val keyUserId = stringPreferencesKey("user_id")
    // Text expiry, parsed with serverDateFormat in the device's time zone; it is only consulted
    // when no epoch expiry is stored.
    private val keyExpiresAt = stringPreferencesKey("token_expires_at")
    // Expiry in epoch seconds; isSessionValidSync multiplies it by 1000 before comparing it with
    // the millisecond clock.
    private val keyExpiresEpoch = longPreferencesKey("token_expires_epoch")
    private val keyLastActivity = longPreferencesKey("last_activity_ms")
    private val keyIdleDays = longPreferencesKey("idle_timeout_days")
    private val keyDiscoveryRadiusKm = stringPreferencesKey("discovery_radius_km")
    private val keyServerUrl = stringPreferencesKey("server_url")

    private val serverDateFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { prefs ->
        !prefs[keyToken].isNullOrBlank()
    }

    val username: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[keyUsername]
    }

    // ── Blocking accessors ─────────────────────────────────────────────────

    fun getServerUrlSync(): String {
        var url = runBlocking { context.dataStore.data.first()[keyServerUrl] } ?: DEFAULT_SERVER_URL
        if (!url.endsWith("/")) {
            url += "/"
        }
        return url
    }

    fun getTokenSync(): String? = runBlocking {
        context.dataStore.data.first()[keyToken]
    }

    fun getUserIdSync(): Int = runBlocking {
        // A missing or non-numeric id yields 0, the same value saveLogin treats as "no id" and
        // never stores.
        context.dataStore.data.first()[keyUserId]?.toIntOrNull() ?: 0
    }

    fun getDiscoveryRadiusKmSync(): Double = runBlocking {
        context.dataStore.data.first()[keyDiscoveryRadiusKm]?.toDoubleOrNull()
            ?: DEFAULT_DISCOVERY_RADIUS_KM
    }

    /** Points the app at another backend; kept across logout like the other device settings. */
    suspend fun setServerUrl(url: String) {
        context.dataStore.edit { it[keyServerUrl] = url }
    }

    suspend fun setDiscoveryRadiusKm(km: Double) {
        // Out-of-range input is pulled to the nearest bound, e.g. 3.0 is stored as 5.0 and 250.0
        // as 100.0.
        val clamped = km.coerceIn(5.0, 100.0)
        context.dataStore.edit { it[keyDiscoveryRadiusKm] = clamped.toString() }
    }

    fun isLoggedInSync(): Boolean {
        return !getTokenSync().isNullOrBlank()
    }

    fun isSessionValidSync(): Boolean {
        if (!isLoggedInSync()) return false

        val prefs = runBlocking { context.dataStore.data.first() }
        val now = System.currentTimeMillis()

        val lastActivity = prefs[keyLastActivity] ?: 0L
        val idleDays = prefs[keyIdleDays] ?: DEFAULT_IDLE_DAYS
        // A lastActivity of 0 means no activity was ever recorded, so the idle check is skipped;
        // with 14 idle days the limit is 1,209,600,000 ms since the last touch.
        if (lastActivity > 0L) {
            val idleMs = TimeUnit.DAYS.toMillis(idleDays)
            if (now - lastActivity > idleMs) return false
        }

        val expiresEpoch = prefs[keyExpiresEpoch] ?: 0L
        if (expiresEpoch > 0L && now >= expiresEpoch * 1000L) return false

        val expiresAt = prefs[keyExpiresAt]
        // The text expiry is ignored once an epoch expiry exists, and an unparsable string gives
        // null, which leaves the session valid.
        if (!expiresAt.isNullOrBlank() && expiresEpoch == 0L) {
            val expiryMs = parseServerDateTime(expiresAt)
            if (expiryMs != null && now >= expiryMs) return false
        }

        return true
    }

    fun touchActivitySync() = runBlocking { touchActivity() }

    fun clearSessionSync() = runBlocking { logout() }

    // ── Writes ─────────────────────────────────────────────────────────────

    suspend fun saveLogin(
        token: String,
        username: String,
        userId: Int = 0,
        expiresAt: String? = null,
        expiresAtEpoch: Long? = null,
        idleTimeoutDays: Long? = null
    ) {
        context.dataStore.edit { prefs ->
            prefs[keyToken] = token
            prefs[keyUsername] = username
            // Zero, null or blank arguments leave any previously stored value in place instead of
            // clearing it; the same rule holds in applySessionPolicy.
            if (userId > 0) prefs[keyUserId] = userId.toString()
            if (!expiresAt.isNullOrBlank()) {
                prefs[keyExpiresAt] = expiresAt
            }
            if (expiresAtEpoch != null && expiresAtEpoch > 0L) {
                prefs[keyExpiresEpoch] = expiresAtEpoch
            }
            if (idleTimeoutDays != null && idleTimeoutDays > 0L) {
                prefs[keyIdleDays] = idleTimeoutDays
            }
            // Starting the idle clock at login keeps a fresh session from being judged idle by
            // isSessionValidSync.
            prefs[keyLastActivity] = System.currentTimeMillis()
        }
    }

    suspend fun applySessionPolicy(
        idleTimeoutDays: Long?,
        expiresAt: String?,
        expiresAtEpoch: Long?
    ) {
        context.dataStore.edit { prefs ->
            if (idleTimeoutDays != null && idleTimeoutDays > 0L) {
                prefs[keyIdleDays] = idleTimeoutDays
            }
            if (!expiresAt.isNullOrBlank()) {
                prefs[keyExpiresAt] = expiresAt
            }
            if (expiresAtEpoch != null && expiresAtEpoch > 0L) {
                prefs[keyExpiresEpoch] = expiresAtEpoch
            }
        }
    }

    suspend fun touchActivity() {
        context.dataStore.edit { prefs ->
            prefs[keyLastActivity] = System.currentTimeMillis()
        }
    }

    suspend fun logout() {
        // Server URL, discovery radius and idle days are not removed, so they survive logout.
        context.dataStore.edit { prefs ->
            prefs.remove(keyToken)
            prefs.remove(keyUsername)
            prefs.remove(keyUserId)
            prefs.remove(keyExpiresAt)
            prefs.remove(keyExpiresEpoch)
            prefs.remove(keyLastActivity)
        }
    }

    private fun parseServerDateTime(value: String): Long? {
        return try {
            LocalDateTime.parse(value.trim(), serverDateFormat)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        } catch (_: Throwable) {
            // Any parse failure yields null, so callers treat the expiry as absent rather than
            // expired.
            null
        }
    }

    companion object {
        const val DEFAULT_IDLE_DAYS = 14L
        const val DEFAULT_DISCOVERY_RADIUS_KM = 20.0
        const val DEFAULT_SERVER_URL = "https://server.example/app/"
    }
}
