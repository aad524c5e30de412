package com.zalbefen.jamhero.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.StandInRule
import com.zalbefen.jamhero.jam.local.JamLocalSync
import com.zalbefen.jamhero.logInThroughScreen
import com.zalbefen.jamhero.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Song Builder, reached from a session's room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SongBuilderJobsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun keepSyncLocal() {
        JamLocalSync.broadcastAddress = "127.0.0.1"
        shadowOf(standIn.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun generateApplyRecipeAndAssignThenRemoveATake() {
        val me = compose.logInThroughScreen(standIn)
        standIn.server.grantPro(me)
        val client = StandInClient(standIn.server.baseUrl!!)
        val session = client.createJam(client.token("tester"), "Song night")

        compose.onNodeWithText("Jams").performClick()
        compose.waitFor("Song night")
        compose.onNodeWithText("Song night").performClick()
        compose.waitFor("Song Builder")
        compose.onNodeWithText("Song Builder").performScrollTo().performClick()
        compose.waitFor("No plan yet. Describe the song and generate one.")

        compose.onNodeWithText("Song idea (optional)").performTextInput("happy summer song")
        compose.onNodeWithText("Generate plan").performClick()
        compose.waitFor("Happy Summer")
        compose.onNodeWithText("Apply to session").performClick()
        compose.waitFor("Applied to session: 124 BPM in C")
        // A take uploaded meanwhile shows up on Refresh, ready to assign.
        val take = File(standIn.app.cacheDir, "riff.m4a").apply { writeBytes(ByteArray(256)) }
        // Uploaded through the app's repository rather than the screen, so the Song Builder only
        // sees it after Refresh; runBlocking holds the test until the upload returns.
        runBlocking { standIn.app.musicianRepository.uploadJamTrack(session, take, 4000, 0, "stem", "Riff", 1) }
        compose.onNodeWithText("Refresh").performClick()
        compose.waitFor("Assign a take")

        compose.onNodeWithText("Pattern, e.g. ABABCB").performTextReplacement("aaba")
        compose.onNodeWithText("Save").performClick()
        compose.waitFor("Recipe saved")
        // The pattern aaba repeats a three times, so a Verse 3 section appearing shows that the
        // saved recipe rebuilt the section list.
        compose.waitFor("Verse 3")
        // Every section offers Assign a take; the first one belongs to Verse 1, as the
        // confirmation below expects.
        compose.onAllNodesWithText("Assign a take").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("Riff", substring = true).performClick()
        compose.waitFor("Riff assigned to Verse 1")
        compose.onNodeWithText("Remove").performScrollTo().performClick()
        compose.waitFor("Riff removed from Verse 1")
    }
}
