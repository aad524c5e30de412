/*
 * Drives account flows through MainActivity's Compose UI against the BackendStandIn server set up
 * by StandInRule. StandInRule has order 0, so it wraps the Compose rule and is ready before the
 * activity starts. The session tests log in, close the activity, change the session outside the
 * app, and launch a fresh activity so the start-up check sees the change. The update test follows
 * the path from the prompt, through the install-permission screen, to the installer intent, then
 * compares the downloaded file with the served bytes.
 */
package com.zalbefen.jamhero.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.StandInRule
import com.zalbefen.jamhero.logInThroughScreen
import com.zalbefen.jamhero.tap
import com.zalbefen.jamhero.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Register, log in and out, the session ending, and app updates (the required prompt and Profile → App updates). */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun logIn() = compose.logInThroughScreen(standIn)

    /**
     * Matches the bottom-bar item by being selectable, so no other "Profile" text on screen is
     * clicked.
     */
    private fun openProfile() = compose.onNode(hasText("Profile") and isSelectable()).performClick()

    /**
     * Closes the app, runs [meanwhile] and starts it afresh, as after the process was killed, so the
     * start-up session check runs again; waits for [text] on the new start.
     */
    private fun restartAppThenWaitFor(text: String, meanwhile: () -> Unit) {
        compose.activityRule.scenario.close()
        // The change runs while no activity is open, so nothing on screen reacts to it before the
        // restart.
        meanwhile()
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitFor(text) }
    }

    @Test
    fun registerNeedsTheTermsTickedThenLandsInTheShell() {
        compose.waitFor("Log in")
        compose.tap("New to JamHero? Create an account")
        // Each field is scrolled to before typing, because the form is taller than the screen.
        listOf("First name" to "Ada", "Last name" to "Lee", "Nickname (shown to others)" to "Ada L",
            "Username" to "ada.lee", "Email" to "ada@example.test", "Password" to "secret-pw").forEach { (field, value) ->
            compose.onNodeWithText(field).performScrollTo().performTextInput(value)
        }
        compose.onNodeWithText("Primary instrument").performScrollTo().performClick()
        compose.onNodeWithText("Bass").performClick()
        // The first submit is made without the agreement ticked and must be refused with a notice.
        compose.tap("Create account")
        compose.waitFor("Accept the User Agreement to continue.")
        // onNode requires exactly one match, so the agreement checkbox must be the only toggleable
        // node on the form.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.tap("Create account")
        compose.waitFor("Profile")
        openProfile()
        // The profile shows the username entered on the form with an @ prefix, so the account was
        // made from that data.
        compose.waitFor("@ada.lee")
    }

    @Test
    fun logInThenLogOutFromProfile() {
        logIn()
        openProfile()
        compose.tap("Log out")
        compose.waitFor("New to JamHero? Create an account")
    }

    @Test
    fun storedSessionPastItsExpiryReturnsToLoginWithANotice() {
        logIn()
        restartAppThenWaitFor("Your session has expired. Please log in again.") {
            // The epoch expiry is set 60 seconds in the past, so the stored session has already
            // expired when the app starts again.
            runBlocking { standIn.app.settingsRepository.applySessionPolicy(null, null, System.currentTimeMillis() / 1000 - 60) }
        }
    }

    @Test
    fun sessionTheServerNoLongerAcceptsReturnsToLogin() {
        logIn()
        // Signed out on the server only, e.g. the token was revoked: the next start gets 401.
        restartAppThenWaitFor("Your session has expired. Please log in again.") {
            runBlocking { standIn.app.apiClientFactory.authApi().logout() }
        }
    }

    @Test
    fun requiredUpdatePromptThenDownloadAndHandTheApkToTheInstaller() {
        val apk = byteArrayOf(0x50, 0x4b, 3, 4, 42)
        // Publishes release 0.3.0 with these bytes as its file; the first login afterwards sees
        // it.
        standIn.server.setLatestRelease(5, "0.3.0", 3, "Faster jams", apk)
        logIn()
        // The release is required, so the shell shows this notice right after login.
        compose.waitFor("JamHero 0.3.0 is required. Open Profile → App updates to download and install.")
        compose.onNode(hasText("Update required") and hasClickAction()).performClick()
        compose.waitFor("Update available: 0.3.0") // the check the screen makes on opening
        compose.tap("Check for updates")
        compose.waitFor("Update available: 0.3.0")
        compose.onNodeWithText("New version: 0.3.0 (required)").assertExists()

        // Robolectric's application shadow records started activities, which nextStartedActivity
        // reads back in order.
        val shadowApp = shadowOf(standIn.app)
        compose.tap("Download & install")
        // While the app may not install packages, the tap opens the unknown-sources settings
        // screen instead of downloading.
        compose.waitFor("Allow installs from this app, then tap Download & install again.")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowApp.nextStartedActivity.action)

        // With that permission granted, the next tap downloads the file and opens the installer.
        shadowOf(standIn.app.packageManager).setCanRequestPackageInstalls(true)
        compose.tap("Download & install")
        compose.waitFor("Installer opened — follow the prompts.")
        val install = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's FileProvider for cache/updates, not a
        // file path.
        assertEquals("content://com.zalbefen.jamhero.fileprovider/cache/updates/jamhero-update.apk", install.data.toString())
        // The saved file must match the served bytes exactly.
        assertArrayEquals(apk, File(standIn.app.cacheDir, "updates/jamhero-update.apk").readBytes())
    }
}
