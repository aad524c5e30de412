package com.zalbefen.jamhero.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonObject
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.StandInRule
import com.zalbefen.jamhero.jam.local.JamLocalSync
import com.zalbefen.jamhero.logInThroughScreen
import com.zalbefen.jamhero.tap
import com.zalbefen.jamhero.waitFor
import com.zalbefen.jamhero.waitUntilGone
import com.zalbefen.jamhero.waitWhileRunning
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Soundbooth from a jam room: the phone's and the server's takes, their mix, the session mix and the export. */
@RunWith(RobolectricTestRunner::class)
class SoundboothJobsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val api = StandInApi(standIn)

    @Before
    fun everyAudioFilePlaysForEightSecondsAndSyncStaysOnTheLoopback() {
        // Robolectric's MediaInfo takes the duration and the preparation delay: 8000 ms with no
        // delay, so the trim slider ends at 8000f.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8_000, 0) }
        JamLocalSync.broadcastAddress = "127.0.0.1"
    }

    /** A slider thumb whose range ends at [end] and whose value is [value]. */
    private fun thumb(end: Float, value: Float) = SemanticsMatcher("thumb ..$end at $value") { node ->
        node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
            ?.let { it.range.endInclusive == end && it.current == value } == true
    }

    /**
     * Reads one track back from session_archive by take_label; single throws unless exactly one
     * track carries that label, so labels must stay unique within the session.
     */
    private fun serverTrack(sid: Int, label: String): JsonObject =
        api.jam(api.appToken(), "session_archive", "session_id" to sid).getAsJsonArray("tracks")
            .map { it.asJsonObject }.single { it["take_label"].asString == label }

    @Test
    fun soundboothMixesPhoneAndServerTakesPublishesTheSessionMixAndExports() {
        shadowOf(standIn.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.waitFor("Username")
        standIn.server.grantPro(compose.logInThroughScreen(standIn, "leader"))
        compose.onAllNodesWithText("Jams").onFirst().performClick()
        compose.tap("Start solo session")
        compose.tap("Prepare")
        compose.tap("Record")
        compose.waitFor("Recording on this phone", substring = true)
        compose.tap("Stop + mix")
        compose.waitFor("Take saved on phone — upload from Soundbooth when ready.")
        val sid = api.jam(api.appToken(), "list").getAsJsonArray("sessions")[0].asJsonObject["id"].asInt
        // What the microphone would have written, and a take uploaded earlier from another phone.
        standIn.app.musicianRepository.jamUploadQueue.listForSession(sid).single().file().writeBytes(ByteArray(4096) { it.toByte() })
        api.uploadTrack(api.appToken(), sid, takeLabel = "Bass line")

        compose.tap("Soundbooth")
        compose.waitFor("Phone take 1")
        compose.waitFor("leader · Bass line")
        compose.tap("Rename")
        compose.onNodeWithText("Name").performTextReplacement("Vocals")
        compose.tap("Save")
        compose.waitFor("Vocals")
        compose.tap("Upload 1 take(s)")
        compose.waitFor("1 of 1 take(s) uploaded")
        compose.waitFor("leader · Vocals")

        compose.onNodeWithContentDescription("Play leader · Bass line").performScrollTo().performClick()
        compose.waitFor("Playing: leader · Bass line")
        compose.tap("Stop")
        compose.waitUntilGone("Playing: leader · Bass line")

        compose.tap("Trim")
        // Worked through: the thumb starts at 0 on an 8000 range; moving it to 2000 ms gives the
        // 0:02 to 0:08 window and, once saved, trim_start_ms 2000 on the server.
        compose.onNode(thumb(8000f, 0f)).performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        compose.waitFor("Play from 0:02 to 0:08")
        compose.tap("Save trim")
        compose.waitFor("Trim saved")
        assertEquals(2000, serverTrack(sid, "Bass line")["trim_start_ms"].asInt)

        // Gain sliders span up to 12 and start at 0; the first is the Bass line row's, as the -6
        // dB assert below shows, so row 0 is Bass line and row 1 is Vocals.
        compose.onAllNodes(thumb(12f, 0f))[0].performSemanticsAction(SemanticsActions.SetProgress) { it(-6f) }
        compose.waitFor("Gain -6 dB")
        compose.tap("Mute", index = 1)
        compose.tap("Solo", index = 0)
        // No on-screen text confirms mute or solo, so the test polls the archive until both flags
        // are set; gain is asserted only after that.
        compose.waitWhileRunning("the mix on the server") {
            serverTrack(sid, "Vocals")["mix_muted"].asBoolean && serverTrack(sid, "Bass line")["mix_solo"].asBoolean
        }
        assertEquals(-6.0, serverTrack(sid, "Bass line")["mix_gain_db"].asDouble, 0.01)

        compose.tap("Preview mix")
        compose.tap("Stop preview")
        compose.waitFor("Preview mix")

        compose.tap("Publish as mix", index = 0)
        compose.waitFor("Session mix published")
        compose.waitUntilGone("Not published yet: publish a take as the session mix.")
        compose.tap("Export session")
        compose.waitFor("Export ready")
        compose.onNodeWithText("Download export").assertExists()

        // Index -1 picks the Vocals row's Delete, the track that is then expected to disappear.
        compose.tap("Delete", index = -1)
        // The confirm button also reads Delete; requiring a dialog ancestor keeps the row button
        // from matching too.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.waitFor("Track deleted")
        compose.waitUntilGone("leader · Vocals")
    }
}
