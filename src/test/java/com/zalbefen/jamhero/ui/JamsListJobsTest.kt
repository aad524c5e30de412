/*
 * Tests for the Jams tab, driven through the Compose UI under Robolectric against the server that
 * StandInRule starts, with StandInClient acting as the other users over the same HTTP API. Each UI
 * test logs in as tester, seeds users, friendships and sessions through the client or the rule's
 * server, and then checks both the screen and the server's view. JamsListRulesTest calls the
 * list's status filter and the upload queue's orphan recovery directly, with no UI.
 */
package com.zalbefen.jamhero.ui

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.StandInRule
import com.zalbefen.jamhero.data.remote.JamSessionPayload
import com.zalbefen.jamhero.jam.audio.PendingJamTrackUpload
import com.zalbefen.jamhero.jam.local.JamLocalSync
import com.zalbefen.jamhero.logInThroughScreen
import com.zalbefen.jamhero.ui.jams.JamSessionStatusFilter
import com.zalbefen.jamhero.ui.jams.filterByJamStatus
import com.zalbefen.jamhero.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Another user's side of a jam, through the stand-in's HTTP API. */
internal class StandInClient(private val baseUrl: String) {
    private val http = OkHttpClient()

    /**
     * Builds a JSON object from the pairs, where a repeated key keeps its last value. The URL is
     * appended directly to baseUrl, so baseUrl must end with a slash. A null token sends no
     * Authorization header. The response is closed by use after its body is parsed, and a missing
     * body fails at the not-null assertion.
     */
    fun call(token: String?, endpoint: String, vararg fields: Pair<String, Any?>): JsonObject {
        val body = Gson().toJson(fields.toMap()).toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${baseUrl}api/mobile/$endpoint.php").post(body)
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.newCall(request.build()).execute().use { Gson().fromJson(it.body!!.string(), JsonObject::class.java) }
    }

    /**
     * Logs in again on every call and returns a fresh token, using the same password the tests
     * pass to seedUser.
     */
    fun token(username: String): String = call(null, "login", "username" to username, "password" to "secret-pw")["token"].asString

    /**
     * Each user likes the other with a fresh token, a first and then b.
     */
    fun befriend(a: String, aId: Int, b: String, bId: Int) {
        call(token(a), "musician", "action" to "swipe", "target_user_id" to bId, "swipe_action" to "like")
        call(token(b), "musician", "action" to "swipe", "target_user_id" to aId, "swipe_action" to "like")
    }

    /**
     * The extra pairs come after action and title, so an extra with either of those keys would
     * replace them in the body map.
     */
    fun createJam(token: String, title: String, vararg extra: Pair<String, Any?>): Int =
        call(token, "jam", "action" to "create", "title" to title, *extra)["session_id"].asInt
}

/** The Jams tab: the list and its filter, creating, invites, open mics and opening a room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // the whole list on one screen: its rows are lazy
class JamsListJobsTest {
    /**
     * The lower order makes this the outer rule, so the server and app exist before the compose
     * rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so baseUrl is read only when a test first uses the client, after the rules have
     * applied; the not-null assertion fails if the server has no URL.
     */
    private val client by lazy { StandInClient(standIn.server.baseUrl!!) }

    @Before
    fun keepSyncLocal() {
        // Runs inside the rules before each test: local sync broadcasts only on loopback, and
        // RECORD_AUDIO is granted so permission checks pass without a request.
        JamLocalSync.broadcastAddress = "127.0.0.1"
        shadowOf(standIn.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Polls for up to 15 seconds until exactly count nodes show the text, so a count of 0 waits
     * for the text to disappear.
     */
    private fun waitForCount(text: String, count: Int) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /** The room (its menu) shows the session's title. */
    private fun waitForRoom(title: String, substring: Boolean = false) {
        compose.waitFor(title, substring)
        // The title alone could match a row still on the list, so the wait also needs the room's
        // menu before it counts as in the room.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Room menu").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Fails if more than one node reads Jams.
     */
    private fun openJams() = compose.onNodeWithText("Jams").performClick()

    @Test
    fun listFiltersByStatusAndCountsTakesLeftOnThePhone() {
        val me = compose.logInThroughScreen(standIn)
        // Pro is granted so the tester can create both sessions over the API.
        standIn.server.grantPro(me)
        val token = client.token("tester")
        val band = client.createJam(token, "Band night")
        client.call(token, "jam", "action" to "create_solo", "title" to "Solo take")
        // A take the recorder left behind (not queued): the list's orphan recovery finds and counts it.
        File(standIn.app.filesDir, "jam_tracks/$band").apply { mkdirs() }.resolve("track_${me}_1.m4a").writeBytes(ByteArray(64))
        openJams()
        compose.waitFor("1 take(s) on this phone not uploaded")
        // Under the default filter, both sessions are shown out of two.
        compose.onNodeWithText("2 of 2 sessions").assertExists()
        compose.onNodeWithText("Show: All sessions").performClick()
        // After switching to Live, only the solo session remains, so the header reads 1 of 2.
        compose.onNodeWithText("Live").performClick()
        compose.waitFor("1 of 2 sessions")
        compose.onNodeWithText("Solo take").assertExists()
        compose.onNodeWithText("Band night").assertDoesNotExist()
    }

    @Test
    fun createNeedsProThenJamWithFriendOpenMicWithVenueAndSoloOpenTheirRooms() {
        val me = compose.logInThroughScreen(standIn)
        val fran = standIn.server.seedUser("fran", "secret-pw", nickname = "Fran")
        client.befriend("tester", me, "fran", fran)
        openJams()
        compose.waitFor("Your sessions")
        compose.onNodeWithText("Create Jam Session").performClick()
        // Without Pro, creating is refused until the trial starts, and only after that does the
        // solo button appear.
        compose.waitFor("Creating jam sessions requires JamHero Pro.")
        compose.onNodeWithText("Start Free Trial").performClick()
        compose.waitFor("Start solo session")

        compose.onNodeWithText("Create Jam Session").performClick()
        compose.onNodeWithText("Title").performTextInput("Band night")
        // Waits until the befriended user has loaded as an invite choice before tapping her.
        compose.waitFor("Fran")
        compose.onNodeWithText("Fran").performClick()
        compose.onNodeWithText("Create session").performScrollTo().performClick()
        waitForRoom("Band night")
        // single() fails unless Fran has exactly one pending invite, and that invite must be the
        // jam just created.
        val invites = client.call(client.token("fran"), "jam", "action" to "list")["pending_invites"].asJsonArray
        assertEquals("Band night", invites.single().asJsonObject["title"].asString)

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Create Jam Session").performClick()
        compose.onNodeWithText("Title").performTextInput("Open night")
        // The first toggle on the form makes the session an open mic, as shown by the venue error
        // that follows.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.onNodeWithText("Create session").performScrollTo().performClick()
        compose.waitFor("Open mic nights need a public location (venue address).")
        // The text is typed into the field labelled Pick location, and that typed text is accepted
        // as the venue.
        compose.onNodeWithText("Pick location").performScrollTo().performTextInput("The Blue Bar")
        compose.onNodeWithText("Create session").performScrollTo().performClick()
        waitForRoom("Open night")

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Start solo session").performClick()
        // The room's title only contains Solo session, so a substring match is needed.
        waitForRoom("Solo session", substring = true)
    }

    @Test
    fun acceptOneInviteAndDeclineAnother() {
        val me = compose.logInThroughScreen(standIn)
        val host = standIn.server.seedUser("host", "secret-pw")
        standIn.server.grantPro(host)
        client.befriend("tester", me, "host", host)
        val token = client.token("host")
        // Both jams invite the tester, so the list shows two invites, each with Join room and
        // Leave it.
        client.createJam(token, "Accept me", "invite_user_ids" to listOf(me))
        val skip = client.createJam(token, "Skip me", "invite_user_ids" to listOf(me))
        openJams()
        compose.waitFor("Skip me")
        // The first Join room belongs to Accept me: afterwards Accept me is still present and Skip
        // me is the one declined.
        compose.onAllNodesWithText("Join room").onFirst().performClick()
        // Each answer reloads the list: the accepted jam moves to your sessions, the declined one goes.
        waitForCount("Leave it", 1)
        // The accepted jam is still on the list, now among the tester's sessions.
        compose.onNodeWithText("Accept me").assertExists()
        compose.onNodeWithText("Leave it").performClick()
        // Waits for both conditions together, so a reload still in progress cannot pass one check
        // while failing the other.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Accept me").fetchSemanticsNodes().size == 1 &&
                compose.onAllNodesWithText("Leave it").fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithText("Skip me").assertDoesNotExist()
        // The host reads the invites for Skip me; there must be exactly one, and it must be marked
        // declined.
        val answers = client.call(token, "jam", "action" to "session_invites", "session_id" to skip)["invites"].asJsonArray
        assertEquals("declined", answers.single().asJsonObject["status"].asString)
    }

    @Test
    fun joinAnotherUsersOpenMic() {
        compose.logInThroughScreen(standIn)
        val host = standIn.server.seedUser("host", "secret-pw")
        standIn.server.grantPro(host)
        // The tester is not invited, so the session can only be reached through the open mic list.
        client.createJam(client.token("host"), "Corner mic", "open_mic" to true, "location_name" to "Corner Cafe")
        openJams()
        compose.waitFor("Open mic nights")
        compose.onNodeWithText("Join").performClick()
        waitForRoom("Corner mic")
        val mine = client.call(client.token("tester"), "jam", "action" to "list")["sessions"].asJsonArray
        // The tester's list must hold exactly one session, and it must be joined.
        assertEquals("joined", mine.single().asJsonObject["join_status"].asString)
    }

    @Test
    fun openRoomByTappingASessionAndFromADeepLink() {
        val me = compose.logInThroughScreen(standIn)
        standIn.server.grantPro(me)
        val token = client.token("tester")
        client.createJam(token, "Tap me")
        val linked = client.createJam(token, "Linked")
        openJams()
        compose.waitFor("Tap me")
        compose.onNodeWithText("Tap me").performClick()
        waitForRoom("Tap me")

        // Closes the rule's activity so the deep link starts a fresh MainActivity carrying the
        // session id.
        compose.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(
            Intent(standIn.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_JAM_SESSION_ID, linked),
        ).use { waitForRoom("Linked") }
    }
}

/** The list's status filter and the upload queue's orphan recovery, as the Jams list calls them. */
@RunWith(RobolectricTestRunner::class)
class JamsListRulesTest {
    @Test
    fun activeHidesOnlyFinishedSessionsAndOtherFiltersMatchTheirStatus() {
        // Seven sessions with ids 0 to 6, including a null status and two statuses that no filter
        // names.
        val sessions = listOf("scheduled", "live", "completed", "cancelled", "draft", null, "paused")
            .mapIndexed { i, s -> JamSessionPayload(id = i, title = "s$i", status = s) }
        fun kept(f: JamSessionStatusFilter) = sessions.filterByJamStatus(f).map { it.status }
        // Active drops only completed and cancelled, and keeps null, draft and paused in their
        // original order.
        assertEquals(listOf("scheduled", "live", "draft", null, "paused"), kept(JamSessionStatusFilter.Active))
        assertEquals(sessions.size, kept(JamSessionStatusFilter.All).size)
        // Cancelled keeps the one cancelled session and nothing else.
        assertEquals(listOf("cancelled"), kept(JamSessionStatusFilter.Cancelled))
    }

    @Test
    fun orphanRecoveryQueuesOnlyThisUsersUnqueuedTakesAndMovesCachedOnes() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<JamHeroApp>()
        // User id 7 makes the track_7_ files this user's takes, so track_8_1 belongs to someone
        // else.
        app.settingsRepository.saveLogin(token = "t", username = "me", userId = 7)
        val repo = app.musicianRepository
        val queue = repo.jamUploadQueue
        // Creates parent directories and writes 8 bytes; cachedOther is then overwritten with 9
        // bytes so it differs from the kept file of the same name.
        fun take(dir: File, name: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        val queued = take(queue.trackDir(5), "track_7_1.m4a")
        queue.enqueue(PendingJamTrackUpload(sessionId = 5, filePath = queued.absolutePath))
        // A queue entry whose file was never written.
        queue.enqueue(PendingJamTrackUpload(sessionId = 5, filePath = File(queue.trackDir(5), "gone.m4a").absolutePath))
        take(queue.trackDir(5), "track_7_2.m4a")
        take(queue.trackDir(5), "track_8_1.m4a") // another user's take on this phone
        take(queue.trackDir(5), "track_7_3.txt")
        val cached = take(File(app.cacheDir, "jam_tracks/6"), "track_7_4.m4a")
        // Has the same name as the queued take already in the track directory for session 5.
        val cachedTwin = take(File(app.cacheDir, "jam_tracks/5"), "track_7_1.m4a") // already kept and queued
        // A different take under a name already kept
        val cachedOther = take(File(app.cacheDir, "jam_tracks/5"), "track_7_2.m4a").apply { writeBytes(ByteArray(9) { 1 }) }

        val recovered = repo.recoverJamTrackOrphans()

        // Three recoveries: the unqueued track_7_2, the cached take moved to session 6, and the
        // differing cached track_7_2 renamed with a _1 suffix. track_8_1, the .txt file and the
        // twin are not recovered.
        assertEquals(setOf("track_7_2.m4a", "track_7_4.m4a", "track_7_2_1.m4a"), recovered.map { it.file().name }.toSet())
        // All three cache files are gone: two are moved and the twin is removed without being
        // queued.
        assertFalse(cached.exists() || cachedTwin.exists() || cachedOther.exists())
        // The renamed file holds the 9 bytes of the cached copy, not the 8 bytes of the kept
        // track_7_2.
        assertEquals(9L, File(queue.trackDir(5), "track_7_2_1.m4a").length())
        assertEquals(File(queue.trackDir(6), "track_7_4.m4a").absolutePath, recovered.single { it.sessionId == 6 }.filePath)
        // Session 5 lists three of the four entries that were enqueued or recovered for it, and
        // session 6 lists its one moved take.
        assertEquals(mapOf(5 to 3, 6 to 1), repo.listPendingJamUploads().groupBy { it.sessionId }.mapValues { it.value.size })
        assertEquals(3, repo.listPendingJamUploads(5).size)
        // A second run finds nothing more to recover.
        assertEquals(emptyList<PendingJamTrackUpload>(), repo.recoverJamTrackOrphans())
    }
}
