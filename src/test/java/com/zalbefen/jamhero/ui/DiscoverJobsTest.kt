/*
 * Drives going online and Discover through the Compose UI, with StandInRule's BackendStandIn
 * server and a GPS fix fed into Robolectric's LocationManager shadow. placeDevice grants fine
 * location and posts a fix; goOnlineFromTheBar passes the in-person safety dialog. The tests cover
 * the first-time safety tick, then the messages for a refused permission, for no fix, and for a
 * fix the server rejects. A full Discover pass follows: nearby counts by zone and radius, the
 * looking-now flag as another account sees it, a like that completes a match, and previews that
 * are locked before the match and open after it.
 */
package com.zalbefen.jamhero.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.StandInRule
import com.zalbefen.jamhero.apiAs
import com.zalbefen.jamhero.logInThroughScreen
import com.zalbefen.jamhero.waitFor
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Going online and offline, and Discover: nearby, the swipe queue, a match, zone, radius, looking now, previews. */
@RunWith(RobolectricTestRunner::class)
class DiscoverJobsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun placeDevice(lat: Double, lng: Double) {
        // Permission is granted before the fix is posted, so the app may read it.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(standIn.app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // The fix carries the current time, so it is fresh when the app reads it.
                latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f
            },
        )
    }

    private fun logIn() = compose.logInThroughScreen(standIn)

    private fun goOnlineFromTheBar() {
        compose.onNodeWithText("ONLINE").performClick()
        compose.waitFor("In-person safety")
        // Until the safety box is ticked, the dialog's Go Online button is disabled.
        compose.onNode(hasText("Go Online") and hasClickAction()).assertIsNotEnabled()
        // The match is limited to nodes inside the dialog, so a toggle on the screen behind it is
        // not clicked.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        compose.onNode(hasText("Go Online") and hasClickAction()).performClick()
    }

    @Test
    fun goOnlineWithSafetyTickFromTheBarThenOfflineThenOnlineFromDiscover() {
        placeDevice(43.65, -79.38)
        logIn()
        goOnlineFromTheBar()
        compose.waitFor("ONLINE — GPS Tracking Active!")
        // The search position shown is the posted fix, given to four decimals.
        compose.waitFor("Searching around 43.6500, -79.3800")

        compose.onNodeWithText("OFFLINE").performClick()
        compose.waitFor("OFFLINE — You cannot be tracked!")
        // The warning was acknowledged, so the second time goes online without it.
        compose.onNodeWithText("Go online").performClick()
        compose.onNodeWithText("In-person safety").assertDoesNotExist()
        compose.onNode(hasText("Go Online") and hasClickAction()).performClick()
        compose.waitFor("ONLINE — GPS Tracking Active!")
    }

    @Test
    fun goOnlineSaysWhyItFailedForARefusedPermissionNoFixAndAFixTheServerRefuses() {
        logIn()
        compose.onNodeWithText("ONLINE").performClick()
        // Reads the permission request the ONLINE tap made, so the denial can be answered with
        // that request's own code.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // runOnIdle delivers the denial on the UI thread, as if the user had refused in the system
        // dialog.
        compose.runOnIdle {
            @Suppress("DEPRECATION")
            compose.activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
            )
        }
        compose.waitFor("Allow location access to go online.")
        compose.onNodeWithText("Cancel").performClick()

        // The permission is now granted, but no fix is posted, so the location lookup has nothing
        // to return.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        goOnlineFromTheBar()
        // No fix arrives: the location lookup gives up after its retries and the streamed request.
        repeat(4) { compose.runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) } }
        compose.waitFor("Enable GPS to go online.")

        // Latitude 95 is outside -90..90, so the server refuses the position and the app stays
        // offline.
        placeDevice(95.0, 10.0)
        compose.onNode(hasText("Go Online") and hasClickAction()).performClick()
        compose.waitFor("Valid latitude and longitude are required")
        compose.onNodeWithText("OFFLINE — You cannot be tracked!").assertExists()
    }

    @Test
    fun discoverNearbySwipeIntoAMatchWithZoneRadiusLookingNowAndPreviews() {
        val mate = standIn.server.seedUser("bandmate", "secret-pw", nickname = "Bandmate")
        // Bandmate is about 1.4 km from the device (0.01° north and 0.01° west at latitude 43.65)
        // and is looking now.
        standIn.server.placeUser(mate, 43.66, -79.39, lookingNow = true)
        // Faraway is at the same latitude 0.37° east, about 30 km away, outside the default zone.
        standIn.server.placeUser(standIn.server.seedUser("faraway", "secret-pw", nickname = "Faraway"), 43.65, -79.01)
        placeDevice(43.65, -79.38)
        val me = logIn()
        // Bandmate already liked this user from their own phone.
        standIn.server.apiAs("bandmate", "musician", """{"action":"swipe","target_user_id":$me,"swipe_action":"like"}""")
        goOnlineFromTheBar()
        // Only Bandmate is nearby at first; the County zone brings in Faraway as well.
        compose.waitFor("Nearby (1)")
        compose.onAllNodesWithText("1.4 km away · looking now").onFirst().assertExists()

        compose.onNodeWithText("County").performClick()
        compose.waitFor("Nearby (2)")
        // Sets the radius slider to 5 through its SetProgress action, the smallest radius the
        // settings allow, which leaves Faraway out again.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        compose.waitFor("Search radius: 5 km")
        compose.waitFor("Nearby (1)")

        // Before the match the preview is locked.
        compose.onAllNodesWithText("Profile").onFirst().performScrollTo().performClick()
        compose.waitFor("0 photos and 0 audio samples unlock once you match.")
        compose.onNodeWithText("Close").performClick()

        // Turns on this user's looking-now toggle; the wait below confirms the server has it by
        // asking as Bandmate.
        compose.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
        // Polls for up to 15 s; waitForIdle lets the app's request go out before each check.
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            standIn.server.apiAs("bandmate", "musician", """{"action":"nearby","latitude":43.66,"longitude":-79.39}""")
                .contains("\"looking_now\":true")
        }

        // Bandmate already liked this user, so this like is mutual and makes a match.
        compose.onNodeWithText("Jam!").performScrollTo().performClick()
        compose.waitFor("Match with Bandmate!")
        // Bandmate was the only card in the queue, so the queue is empty after the like.
        compose.waitFor("No more musicians to swipe — try a wider radius.")
        // The match reloads discovery, which closes any preview: wait for it to finish.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Refresh") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Profile").onFirst().performScrollTo().performClick()
        compose.waitFor("Close")
        // After the match the preview no longer shows the lock notice.
        compose.onNodeWithText("unlock once you match", substring = true).assertDoesNotExist()
    }
}
