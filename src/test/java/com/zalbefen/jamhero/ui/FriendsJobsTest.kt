/*
 * Drives a friend's page and chat through the Compose UI, against a BackendStandIn server built
 * with a free chat limit of two messages a day. ChatLimitStandIn has order 0, so it starts the
 * server and points the app's settings at it before the activity launches. logInWithAFriend seeds
 * both accounts, logs in on screen, makes the two users friends with likes sent over the API, and
 * opens the friend's page. Its callback lets each test add server data before the page loads. One
 * test checks photos, audio, the directions intent and a jam invite; the other fills the daily
 * chat limit.
 */
package com.zalbefen.jamhero.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.apiAs
import com.zalbefen.jamhero.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.BackendStandIn

/** Friends: the list, a friend's page with photos, audio, directions and a jam invite, and chat with its daily limit. */
@RunWith(RobolectricTestRunner::class)
class FriendsJobsTest {
    /** StandInRule (StandIn.kt) with a free chat limit of two messages a day. */
    class ChatLimitStandIn : ExternalResource() {
        /**
         * The file's own server instead of StandInRule's, so the limit of two can be set when it
         * is built.
         */
        val server = BackendStandIn(freeChatDailyLimit = 2)
        val app: JamHeroApp get() = ApplicationProvider.getApplicationContext()

        override fun before() {
            // Starts the server first, then stores its URL and signs out, so the activity opens on
            // the login screen for this server.
            val url = server.start()
            runBlocking {
                app.settingsRepository.setServerUrl(url)
                app.settingsRepository.logout()
            }
        }

        /**
         * As the outer rule, this runs after the Compose rule has closed the activity, so the
         * server stops last.
         */
        override fun after() = server.stop()
    }

    @get:Rule(order = 0)
    val standIn = ChatLimitStandIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Bandmate's user id; 0 until logInWithAFriend has run.
     */
    private var mate = 0

    /** Logs "tester" in through the screen, makes "bandmate" (placed nearby) a friend and opens their page. */
    private fun logInWithAFriend(beforeOpening: (me: Int) -> Unit) {
        val server = standIn.server
        mate = server.seedUser("bandmate", "secret-pw", nickname = "Bandmate")
        server.placeUser(mate, 43.66, -79.39)
        val me = server.seedUser("tester", "secret-pw")
        compose.waitFor("Username") // shown once DataStore has answered, which Compose's idling does not wait for
        compose.onNodeWithText("Username").performTextInput("tester")
        compose.onNodeWithText("Password").performTextInput("secret-pw")
        compose.onNodeWithText("Log in").performClick()
        // The Friends tab appears once login has finished.
        compose.waitFor("Friends")
        // Likes in both directions, each sent as its own user, make the pair friends on the
        // server.
        server.apiAs("bandmate", "musician", """{"action":"swipe","target_user_id":$me,"swipe_action":"like"}""")
        server.apiAs("tester", "musician", """{"action":"swipe","target_user_id":$mate,"swipe_action":"like"}""")
        // Runs before the Friends tab opens, so anything it adds is there when the page loads.
        beforeOpening(me)
        compose.onNodeWithText("Friends").performClick()
        compose.waitFor("Bandmate")
        // Bandmate is the only friend, so the first Profile button opens their page.
        compose.onAllNodesWithText("Profile").onFirst().performClick()
        compose.waitFor("Submit message / Chat")
    }

    @Test
    fun friendPageShowsPhotosAndAudioOpensDirectionsAndInvitesToAJam() {
        logInWithAFriend { me ->
            val server = standIn.server
            // Bandmate uploads a 64-byte photo and a captioned audio sample, which the page lists
            // under Photos and by the caption.
            server.apiAs("bandmate", "media", MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload_gallery")
                .addFormDataPart("photo", "stage.jpg", ByteArray(64).toRequestBody("image/jpeg".toMediaType())).build())
            server.apiAs("bandmate", "media", MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload_audio").addFormDataPart("caption", "Riff demo")
                .addFormDataPart("audio", "riff.m4a", ByteArray(64).toRequestBody("audio/mp4".toMediaType())).build())
            // Makes this user Pro before creating "Friday jam", which the invite then offers.
            server.grantPro(me)
            server.apiAs("tester", "jam", """{"action":"create","title":"Friday jam"}""")
        }
        compose.onNodeWithText("Photos").performScrollTo()
        compose.onNodeWithText("Riff demo").performScrollTo()
        compose.onNodeWithText("Play").assertExists()

        compose.onNodeWithText("Navigate in Google Maps").performScrollTo().performClick()
        val intent = shadowOf(standIn.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The destination is Bandmate's placed position, 43.66,-79.39.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=43.66,-79.39", intent.dataString)

        compose.onNodeWithText("Collaborate — invite to jam").performScrollTo().performClick()
        compose.onNodeWithText("Friday jam").performClick()
        compose.waitFor("Invite sent to Bandmate")
        // Lists jams as Bandmate to confirm the invite arrived on their side.
        val invites = standIn.server.apiAs("bandmate", "jam", """{"action":"list"}""")
        assertTrue(invites, invites.contains(""""title":"Friday jam","""))
    }

    @Test
    fun chatWithAFriendUpToTheFreeDailyLimit() {
        logInWithAFriend {
            // Here it is this user's id; Bandmate's message is already in the chat when it opens.
            standIn.server.apiAs("bandmate", "chat", """{"action":"send","friend_user_id":$it,"body":"Jam on Friday?"}""")
        }
        compose.onNodeWithText("Submit message / Chat").performClick()
        compose.waitFor("Jam on Friday?")
        // Two messages a day are free; the second one's reply says no more may go out today.
        listOf("Sure!", "See you there").forEach { text ->
            compose.onNodeWithText("Daily message limit reached.").assertDoesNotExist()
            compose.onNode(hasSetTextAction()).performTextInput(text)
            compose.onNodeWithText("Send").performClick()
            // The sent text must appear in a node other than the input field, that is, in the
            // thread rather than in the box being typed into.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitFor("Daily message limit reached.")
        // Once the limit is reached, Send is disabled.
        compose.onNodeWithText("Send").assertIsNotEnabled()
    }
}
