/*
 * Checks SettingsRepository's session rules and stored settings against the application's own
 * DataStore under Robolectric. Each test starts signed out, because the @Before step logs out
 * first. Each test then saves a login or a setting, changes stored values, and reads the result
 * back through the synchronous getters.
 */
package com.zalbefen.jamhero.data.repository

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.zalbefen.jamhero.JamHeroApp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<JamHeroApp>()
    private val settings = app.settingsRepository
    /**
     * Current time in whole seconds, the unit expiresAtEpoch is given in here; as a getter it
     * reads the clock again at each use.
     */
    private val nowSec get() = System.currentTimeMillis() / 1000

    @Before
    fun signedOut() = runBlocking { settings.logout() }

    @Test
    fun idleTimeoutEndsTheSession() = runBlocking {
        settings.saveLogin("t1", "ana", userId = 7, idleTimeoutDays = 2)
        assertTrue(settings.isSessionValidSync())
        // last activity three days ago, past the stored two-day idle window
        app.dataStore.edit {
            // Writes the activity time straight into DataStore to back-date it; the key name must
            // be the one the repository reads, or the check below would still pass.
            it[longPreferencesKey("last_activity_ms")] = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)
        }
        assertFalse(settings.isSessionValidSync())
        // touchActivity sets the last activity to now, so the same stored login is valid again
        // without logging in anew.
        settings.touchActivity()
        assertTrue(settings.isSessionValidSync())
    }

    @Test
    fun epochExpiryWinsOverTextExpiry() = runBlocking {
        settings.saveLogin("t2", "ana", expiresAt = "2000-01-01 00:00:00")
        assertFalse("past text expiry", settings.isSessionValidSync())
        // One hour (3600 s) ahead; the past text expiry is still stored, yet the session counts as
        // valid.
        settings.applySessionPolicy(null, null, expiresAtEpoch = nowSec + 3600)
        assertTrue("a future epoch overrides the old text", settings.isSessionValidSync())
        // Sixty seconds in the past: a past epoch ends the session.
        settings.applySessionPolicy(null, null, expiresAtEpoch = nowSec - 60)
        assertFalse("past epoch", settings.isSessionValidSync())
        settings.logout()
        assertFalse(settings.isLoggedInSync())
    }

    @Test
    fun discoveryRadiusIsClampedAndServerUrlEndsInSlash() = runBlocking {
        // 2 km is under the lower bound and is stored as 5; 250 km is over the upper bound and is
        // stored as 100.
        settings.setDiscoveryRadiusKm(2.0)
        assertEquals(5.0, settings.getDiscoveryRadiusKmSync(), 0.0)
        settings.setDiscoveryRadiusKm(250.0)
        assertEquals(100.0, settings.getDiscoveryRadiusKmSync(), 0.0)
        // A URL without a trailing slash gets one appended; a URL that lacks it would break paths
        // added after it.
        settings.setServerUrl("http://127.0.0.1:8080/app")
        assertEquals("http://127.0.0.1:8080/app/", settings.getServerUrlSync())
    }
}
