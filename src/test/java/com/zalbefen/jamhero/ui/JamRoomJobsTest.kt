/*
 * Drives the jam room through the Compose UI, with StandInRule's BackendStandIn server, and a
 * second account that StandInApi works from outside the app. Each test logs in as leader with
 * record-audio permission and Pro. It then either joins bandmate's open mic or creates a session
 * of its own, and checks that the room follows the phases the server reports. The upload tests
 * work on the app's jamUploadQueue and move the server URL to a SilentServer, or to a dead port,
 * to cause cancels and failures. LocalHotspotWifiManager supplies the local-only hotspot, and sync
 * packets stay on the loopback so a Listener in the test can hear them.
 */
package com.zalbefen.jamhero.ui

import android.Manifest
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.StandInRule
import com.zalbefen.jamhero.jam.audio.PendingJamTrackUpload
import com.zalbefen.jamhero.jam.local.JamLocalSync
import com.zalbefen.jamhero.logInThroughScreen
import com.zalbefen.jamhero.tap
import com.zalbefen.jamhero.waitFor
import com.zalbefen.jamhero.waitUntilGone
import com.zalbefen.jamhero.waitWhileRunning
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWifiManager

/** The jam room from the Jams tab: phase and members, the transport, click track, invites, takes and local sync. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so the whole room is on it and taps land where a finger would.
@Config(shadows = [LocalHotspotWifiManager::class], qualifiers = "w400dp-h3000dp")
class JamRoomJobsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandInApi reads the server URL at each call, so it follows the server when it restarts on
     * the same port.
     */
    private val api = StandInApi(standIn)
    /**
     * A getter, so each use reads the queue from the current app's repository.
     */
    private val queue get() = standIn.app.musicianRepository.jamUploadQueue

    @Before
    fun syncPacketsStayOnTheLoopback() {
        // Sync packets stay on the loopback, where the test's own Listener hears them.
        JamLocalSync.broadcastAddress = "127.0.0.1"
    }

    private fun logIn(): Int {
        // Granted before login, so recording starts without a permission prompt.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.waitFor("Username")
        // Logs in as leader, makes that user Pro, and returns the user id.
        return compose.logInThroughScreen(standIn, "leader").also { standIn.server.grantPro(it) }
    }

    private fun openJams() = compose.onAllNodesWithText("Jams").onFirst().performClick()

    /** An open mic that "bandmate" conducts from another phone, after [actions]; returns its token and session id. */
    private fun bandmateOpenMic(vararg actions: String): Pair<String, Int> {
        // Bandmate is made Pro, then logged in over the API for a token.
        standIn.server.grantPro(standIn.server.seedUser("bandmate", "secret-pw"))
        val token = api.logIn("bandmate")
        // Creates an open mic and reads its session_id from the reply.
        val sid = api.jam(token, "create", "title" to "Friday Open Mic", "open_mic" to true, "location_name" to "Cafe Blue")
            .get("session_id").asInt
        // Each action is posted in the order given, with the session id, e.g. go_live then
        // enable_local_sync.
        actions.forEach { api.jam(token, it, "session_id" to sid) }
        return token to sid
    }

    private fun createBandSession(): Int {
        compose.waitFor("Start solo session") // Pro is known once the list has loaded
        compose.tap("Create Jam Session")
        compose.onNodeWithText("Title").performTextInput("Tuesday Band")
        compose.tap("Create session")
        compose.waitFor("LOBBY")
        // Reads the new session's id from the app user's session list, taking its first entry.
        return api.jam(api.appToken(), "list").getAsJsonArray("sessions")[0].asJsonObject["id"].asInt
    }

    /**
     * runBlocking waits until the new URL is saved before the test goes on.
     */
    private fun pointAppAt(url: String) = runBlocking { standIn.app.settingsRepository.setServerUrl(url) }

    @Test
    fun roomPollsPhaseMembersAndTracksAndRetriesAfterTheConnectionIsLost() {
        logIn()
        val (band, sid) = bandmateOpenMic()
        openJams()
        compose.tap("Join")
        compose.waitFor("LOBBY")
        compose.waitFor("leader")
        compose.onNodeWithText("bandmate").assertExists()
        api.jam(band, "go_live", "session_id" to sid)
        compose.waitFor("ROOM OPEN")
        api.uploadTrack(band, sid)
        compose.waitFor("1 track(s) on the server")

        // Keeps the port, so the server can come back at the address the app still holds.
        val port = URI(standIn.server.baseUrl!!).port
        standIn.server.stop()
        // With the server down, the room's poll fails and shows the retry notice.
        compose.waitFor("Can't reach server — check connection and tap Retry.")
        standIn.server.start(port)
        // Arms recording while the error is still on screen, so READY TO RECORD can only come from
        // a new poll after Retry.
        api.jam(band, "arm_recording", "session_id" to sid)
        compose.tap("Retry")
        compose.waitUntilGone("Can't reach server — check connection and tap Retry.")
        compose.waitFor("READY TO RECORD")
    }

    @Test
    fun conductorOpensTheRoomRecordsStopsOverdubsFromAnOffsetAndFinishes() {
        logIn()
        openJams()
        val sid = createBandSession()
        compose.tap("Open room")
        compose.waitFor("ROOM OPEN")
        compose.tap("Prepare")
        compose.waitFor("READY TO RECORD")
        compose.tap("Record")
        compose.waitFor("COUNTDOWN")
        // Waits until the recording timer reads 0:02, so the take has some length when it is
        // stopped.
        compose.waitFor("Recording on this phone  0:02", substring = true)
        compose.tap("Stop + mix")
        compose.waitFor("TAKE STOPPED")

        // A stem uploaded to the session makes Record on top available.
        api.uploadTrack(api.appToken(), sid)
        compose.waitFor("Record on top")
        // 0:01 is an offset of 1000 ms, which the server must then hold as overdub_offset_ms.
        compose.onNodeWithText("Start time").performScrollTo().performTextReplacement("0:01")
        compose.tap("Go")
        compose.waitWhileRunning("the offset") { api.room(api.appToken(), sid)["overdub_offset_ms"].asInt == 1000 }
        compose.tap("Record on top")
        compose.waitFor("Stop + mix")
        compose.tap("Stop + mix")
        compose.waitFor("TAKE STOPPED")
        // The take recorded on top is placed at the offset.
        compose.waitWhileRunning("the overdub take") { queue.listForSession(sid).any { it.syncOffsetMs == 1000 } }

        compose.tap("Finish session")
        // The first tap asks for confirmation and the second confirms.
        compose.tap("Finish")
        compose.waitFor("Jam session complete", substring = true)
        assertEquals("completed", api.room(api.appToken(), sid)["status"].asString)
    }

    @Test
    fun clickTrackForAllMembersClicksThroughTheSharedCountdown() {
        logIn()
        openJams()
        compose.tap("Start solo session")
        // Sets the click track to play on every member's phone.
        compose.tap("All members")
        compose.waitFor("Click track: all")
        compose.tap("Prepare")
        compose.tap("Record")
        compose.waitFor("COUNTDOWN")
        // At least two tones are needed, so the click repeats through the countdown rather than
        // sounding once.
        compose.waitWhileRunning("clicks") { ShadowToneGenerator.getPlayedTones().size >= 2 }
    }

    @Test
    fun conductorInvitesAMatchedFriendFromTheRoom() {
        val me = logIn()
        // The leader's like needs bandmate's id; bandmate's like needs bandmate's token.
        val friendId = standIn.server.seedUser("bandmate", "secret-pw")
        val friend = api.logIn("bandmate")
        // Likes in both directions make the two matched friends, who then appear in the room's
        // invite list.
        api.call(friend, "musician", "action" to "swipe", "target_user_id" to me, "swipe_action" to "like")
        api.call(api.appToken(), "musician", "action" to "swipe", "target_user_id" to friendId, "swipe_action" to "like")
        openJams()
        createBandSession()
        compose.onNodeWithContentDescription("Room menu").performClick()
        compose.tap("Invite friends")
        compose.waitFor("bandmate")
        compose.tap("Invite")
        compose.waitFor("Invite sent to bandmate")
        compose.waitFor("bandmate · pending")
        // Bandmate must see exactly one pending invite.
        assertEquals(1, api.jam(friend, "list").getAsJsonArray("pending_invites").size())
    }

    @Test
    fun memberPhoneRecordsAtTheSyncedStartAndUploadsTheTakeWithCancelAndRetry() {
        logIn()
        // Bandmate's open mic is already live, so joining lands in ROOM OPEN.
        val (band, sid) = bandmateOpenMic("go_live")
        openJams()
        compose.tap("Join")
        compose.waitFor("ROOM OPEN")
        // Bandmate arms, then starts; the app follows these phases from its polls and starts
        // recording.
        api.jam(band, "arm_recording", "session_id" to sid)
        api.jam(band, "start_recording", "session_id" to sid)
        compose.waitFor("Recording on this phone", substring = true)
        api.jam(band, "stop_recording", "session_id" to sid)
        compose.waitFor("Take saved on phone — upload from Soundbooth when ready.")
        // What the phone's microphone would have written into the take file.
        queue.listForSession(sid).single().file().writeBytes(ByteArray(4096) { it.toByte() })

        // Kept so the app can be pointed back at the real server after the silent one closes.
        val baseUrl = standIn.server.baseUrl!!
        SilentServer().use { silent ->
            pointAppAt(silent.url)
            compose.tap("Upload")
            compose.tap("Cancel upload")
            compose.waitFor("Upload cancelled")
            // A second upload starts and is left running; closing the silent server at the end of
            // use makes it fail.
            compose.tap("Upload")
            compose.waitFor("Cancel upload")
        }
        // The failed attempt stays queued with its error; the take's row offers Retry (the last one on screen).
        compose.waitWhileRunning("the failed attempt") { queue.listForSession(sid).single().attemptCount == 1 }
        pointAppAt(baseUrl)
        compose.tap("Retry", index = -1)
        compose.waitFor("Stem sent to conductor — they will mix and publish the final track")
        // The archive must hold one track, credited to leader's nickname.
        val tracks = api.jam(band, "session_archive", "session_id" to sid).getAsJsonArray("tracks")
        assertEquals("leader", tracks.single().asJsonObject["nickname"].asString)
        // A successful upload removes the take from the queue.
        assertTrue(queue.listForSession(sid).isEmpty())
    }

    @Test
    fun retryOnOneTakeUploadsThatTakeWhileAnEarlierOneKeepsFailing() {
        val me = logIn()
        val (band, sid) = bandmateOpenMic("go_live")
        // An empty take, which the server refuses, is queued before a good one.
        listOf(0, 4096).forEachIndexed { i, size ->
            val take = File(queue.trackDir(sid), "track_${me}_$i.m4a").apply { writeBytes(ByteArray(size) { 1 }) }
            // Both files go in the session's track directory and are queued in this order, each
            // declared as 4000 ms long.
            queue.enqueue(PendingJamTrackUpload(sessionId = sid, filePath = take.absolutePath, durationMs = 4000))
        }
        openJams()
        compose.tap("Join")
        compose.waitFor("ROOM OPEN")
        // The last Upload belongs to the good take, queued second; the empty one keeps failing.
        compose.tap("Upload", index = -1)
        compose.waitWhileRunning("the chosen take on the server") {
            // Exactly one track on the server means only the chosen take got through.
            api.jam(band, "session_archive", "session_id" to sid).getAsJsonArray("tracks").size() == 1
        }
    }

    @Test
    fun conductorBroadcastsTheSyncPacketOverTheHotspotAndAMemberRecordsFromIt() {
        logIn()
        // Bandmate's open mic is live with local sync on, for the member half of the test.
        val (band, sid) = bandmateOpenMic("go_live", "enable_local_sync")
        openJams()
        // A scope of the test's own for the Listener and Broadcaster, cancelled at the end.
        val scope = CoroutineScope(Dispatchers.IO)
        val heard = CopyOnWriteArrayList<JamLocalSync.SyncPacket>()
        // CopyOnWriteArrayList lets the listener's thread append while the test thread reads.
        val ear = JamLocalSync.Listener(scope) { heard += it }.apply { start() }
        compose.tap("Start solo session")
        compose.tap("Start local sync (hotspot)")
        // The SSID and passphrase come from LocalHotspotWifiManager's fixed configuration.
        compose.waitFor("Hotspot: JamHero-Test / jam-pass-123")
        compose.waitFor("Local sync on")
        compose.tap("Prepare")
        compose.tap("Record")
        // Waits for a countdown packet that carries a start epoch, the time members schedule
        // recording from.
        compose.waitWhileRunning("the countdown packet") { heard.any { it.phase == "countdown" && it.syncEpochMs != null } }
        ear.stop()

        // The same phone as a member of bandmate's open mic, on the hotspot without the server.
        compose.onNodeWithContentDescription("Back").performScrollTo().performClick()
        compose.tap("Join")
        compose.waitFor("Local sync on")
        // Points the app at a port that was just freed and has no listener, so every request to
        // the server fails.
        pointAppAt("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/app/")
        compose.waitFor("Can't reach server — check connection and tap Retry.")
        // The real server is still running; bandmate arms and starts there to get a real sync
        // epoch and server time.
        api.jam(band, "arm_recording", "session_id" to sid)
        val room = api.jam(band, "start_recording", "session_id" to sid).getAsJsonObject("room")
        val epoch = room["sync_epoch_ms"].asLong
        val conductor = JamLocalSync.Broadcaster(scope)
        // Broadcasts the countdown as a conductor's phone would; cut off from the server, the
        // member can only start recording from this packet.
        conductor.start(JamLocalSync.SyncPacket(sid, "countdown", epoch, room["server_time_ms"].asLong, null))
        compose.waitFor("Recording on this phone", substring = true)
        // A stopped packet with the same epoch ends the take.
        conductor.start(JamLocalSync.SyncPacket(sid, "stopped", epoch, System.currentTimeMillis(), null))
        compose.waitFor("Take saved on phone — upload from Soundbooth when ready.")
        // Ends the Broadcaster's and Listener's coroutines.
        scope.cancel()
        // Exactly one take must have been queued from the packets.
        assertEquals(1, queue.listForSession(sid).size)
    }
}

/** Android's local-only hotspot, which ShadowWifiManager lacks: it starts at once with a fixed network. */
@Implements(WifiManager::class)
class LocalHotspotWifiManager : ShadowWifiManager() {
    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        // A WPA2 network with the SSID and passphrase the room test expects to see on screen.
        val config = SoftApConfiguration.Builder()
            .setSsid("JamHero-Test")
            .setPassphrase("jam-pass-123", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build()
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        // The reservation's constructor is not public, so it is reached by reflection with the
        // WifiManager and config; onStarted is then posted to the given handler, or to the main
        // looper if there is none.
        val reservation = WifiManager.LocalOnlyHotspotReservation::class.java
            .getDeclaredConstructor(WifiManager::class.java, SoftApConfiguration::class.java)
            .apply { isAccessible = true }
            .newInstance(wifi, config)
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onStarted(reservation) }
    }
}

/** Accepts connections on the loopback and never answers, so a request stays in flight until it is closed. */
private class SilentServer : AutoCloseable {
    /**
     * Port 0 takes a free port; the socket is bound to the loopback only, with a backlog of 50.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Accepted sockets are kept open, so a client's request waits instead of meeting a closed
     * connection.
     */
    private val clients = CopyOnWriteArrayList<Socket>()
    val url = "http://127.0.0.1:${server.localPort}/app/"

    init {
        // The accept loop runs on a daemon thread; runCatching ends it quietly once close() shuts
        // the server socket.
        thread(isDaemon = true) { runCatching { while (true) clients += server.accept() } }
    }

    override fun close() {
        // Closing the server socket first stops the accept loop; closing the clients then fails
        // any request still waiting.
        server.close()
        clients.forEach { it.close() }
    }
}

/** The stand-in's HTTP API, called as another phone (or this phone's account) would. */
internal class StandInApi(private val standIn: StandInRule) {
    private val http = OkHttpClient()

    /**
     * The token the app stored at login; the !! throws if the app is signed out.
     */
    fun appToken(): String = standIn.app.settingsRepository.getTokenSync()!!

    /**
     * Every account seeded in these tests uses the password secret-pw.
     */
    fun logIn(username: String): String = call(null, "login", "username" to username, "password" to "secret-pw")["token"].asString

    /**
     * Adds action and platform to every jam call, ahead of the caller's fields.
     */
    fun jam(token: String, action: String, vararg fields: Pair<String, Any?>): JsonObject =
        call(token, "jam", "action" to action, "platform" to "android", *fields)

    fun room(token: String, sessionId: Int): JsonObject = jam(token, "room_state", "session_id" to sessionId).getAsJsonObject("room")

    /**
     * The pairs become one JSON object; with a repeated key the last pair wins, and Gson leaves
     * out null values by default.
     */
    fun call(token: String?, endpoint: String, vararg fields: Pair<String, Any?>): JsonObject =
        post(token, endpoint, Gson().toJson(mapOf(*fields)).toRequestBody("application/json".toMediaType()))

    /** Uploads a stem of [durationMs] as the user behind [token] would from their phone. */
    fun uploadTrack(token: String, sessionId: Int, durationMs: Int = 8000, takeLabel: String? = null): JsonObject {
        // The body is a form with the session, a duration, the stem kind, an optional take label,
        // and 2048 bytes of patterned audio.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("session_id", "$sessionId")
            .addFormDataPart("duration_ms", "$durationMs")
            .addFormDataPart("track_kind", "stem")
            .apply { takeLabel?.let { addFormDataPart("take_label", it) } }
            .addFormDataPart("track", "take.m4a", ByteArray(2048) { (it % 7).toByte() }.toRequestBody("audio/mp4".toMediaType()))
            .build()
        return post(token, "jam", body)
    }

    private fun post(token: String?, endpoint: String, body: RequestBody): JsonObject {
        // The URL is baseUrl followed by api/mobile/<endpoint>.php, so baseUrl must end in a
        // slash.
        val request = Request.Builder().url("${standIn.server.baseUrl}api/mobile/$endpoint.php").post(body)
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        // Any reply without ok set to true fails the check, with the endpoint and the reply in the
        // message.
        return http.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
            .also { check(it["ok"]?.asBoolean == true) { "$endpoint: $it" } }
    }
}
