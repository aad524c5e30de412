/*
 * UI tests for the Profile tab under Robolectric against StandInRule's server. Each test logs in
 * as tester through the login screen, opens Profile, and drives it by taps. Pickers and the camera
 * are answered by hand through the shadow activity, and files are served through the shadow
 * content resolver. Results are checked on screen and, for saved fields, by reloading from the
 * server through the repository.
 */
package com.zalbefen.jamhero.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.StandInRule
import com.zalbefen.jamhero.logInThroughScreen
import com.zalbefen.jamhero.tap
import com.zalbefen.jamhero.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Profile: edit and save, privacy, media (avatar, photos, audio), the User Agreement, the trial and Subscribe. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Being the outer rule, it has the server and app ready before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The same eight bytes are used as every photo the tests hand to the app, whether through the
     * camera or a picker.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 0, 0x10, 0xFF.toByte(), 0xD9.toByte())

    /** Logs in through the login screen, runs [signedIn], then opens the Profile tab. */
    private fun openProfile(signedIn: () -> Unit = {}) {
        compose.logInThroughScreen(standIn)
        // Runs after login but before the tab opens, so server changes made here are what the
        // Profile screen loads.
        signedIn()
        // Matching only a selectable node picks the tab, even though other nodes may also read
        // Profile.
        compose.onNode(hasText("Profile") and isSelectable()).performClick()
        compose.waitFor("@tester")
    }

    private fun pick(field: String, option: String) {
        // The option text must be unique on screen once the field is open.
        compose.onNodeWithText(field).performScrollTo().performClick()
        compose.onNodeWithText(option).performClick()
    }

    /** Answers the activity the screen just started for a result (a picker or the camera) with RESULT_OK. */
    private fun answer(data: Intent? = null, before: (Intent) -> Unit = {}) {
        val activity = shadowOf(compose.activity)
        // Takes the most recent start recorded for a result, and fails if the screen started
        // nothing.
        val request = activity.nextStartedActivityForResult.intent
        // Runs before the result arrives, so a file the request points to exists by the time the
        // screen reads it.
        before(request)
        activity.receiveResult(request, Activity.RESULT_OK, data)
    }

    /**
     * Lets the app read [file] through its FileProvider [uri]: Robolectric's own FileProvider read needs
     * java.io opened to reflection, so the shadow resolver hands out the file's bytes instead.
     */
    private fun readable(uri: Uri, file: File) = shadowOf(standIn.app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }

    /** Taps [button] and picks a cache file named [name] holding [bytes], as a content Uri the app can read. */
    private fun pickFile(button: String, name: String, bytes: ByteArray) {
        val file = File(standIn.app.cacheDir, name).apply { writeBytes(bytes) }
        // The authority must match the app's FileProvider, and getUriForFile throws for a file
        // outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(standIn.app, "com.zalbefen.jamhero.fileprovider", file)
        // Registered before the tap, so the stream is ready once the result is delivered.
        readable(uri, file)
        compose.tap(button)
        answer(Intent().setData(uri))
    }

    @Test
    fun editSaveDiscoverableAndPrivacyModeReachTheServer() {
        openProfile()
        // Cleared first, because text input adds to the field's existing text.
        compose.onNodeWithText("Nickname").performTextClearance()
        compose.onNodeWithText("Nickname").performTextInput("Riff Queen")
        compose.onNodeWithText("Bio").performTextInput("Blues after dark")
        pick("Musicianship level", "advanced")
        // onNode requires exactly one toggle on screen; the assertion below shows it turns
        // Discoverable off.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.tap("Save profile")
        compose.waitFor("Profile saved")
        pick("Privacy mode", "approximate")
        compose.tap("Save privacy mode")
        compose.waitFor("Privacy mode saved")

        // Reloads from the server, so the checks below cover what was saved rather than what the
        // screen shows.
        val boot = runBlocking { standIn.app.musicianRepository.bootstrap() }
        assertEquals("Riff Queen", boot.profile?.nickname)
        assertEquals("Blues after dark", boot.profile?.bio)
        assertEquals("advanced", boot.profile?.musicianshipLevel)
        // The true fallback makes a missing profile fail the check.
        assertFalse(boot.profile?.isDiscoverable ?: true)
        assertEquals("approximate", boot.locationStatus?.privacyMode)
    }

    @Test
    fun avatarFromCameraAndGalleryThenRemovedGalleryPhotoAndAudioSamplePlayed() {
        // Granted before the tab opens, so the Camera button can start the capture.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.CAMERA)
        openProfile()
        compose.tap("Camera")
        answer { capture -> // the camera app writes its photo to the screen's file
            val out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // The file is named after the output Uri's last segment under cacheDir and then made
            // readable through that Uri.
            readable(out, File(standIn.app.cacheDir, out.lastPathSegment!!).apply { writeBytes(jpeg) })
        }
        compose.waitFor("Profile photo updated")
        pickFile("Gallery", "picked.jpg", jpeg)
        compose.waitFor("Profile photo updated")
        // After two updates, exactly one profile photo is shown.
        assertEquals(1, compose.onAllNodesWithContentDescription("Profile photo").fetchSemanticsNodes().size)
        compose.tap("Remove")
        compose.waitFor("Profile photo removed")
        assertEquals(0, compose.onAllNodesWithContentDescription("Profile photo").fetchSemanticsNodes().size)

        pickFile("Add photo", "photo.jpg", jpeg)
        compose.waitFor("Uploaded")
        compose.tap("Delete")
        compose.waitFor("Photo deleted")

        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Every player gets a 600,000 ms duration and no preparation delay, so it prepares at once
        // and is still playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        pickFile("Add audio sample", "riff.m4a", ByteArray(256) { it.toByte() })
        compose.waitFor("Audio sample uploaded")
        compose.tap("Play")
        compose.waitFor("Stop")
        // Lets pending work settle before the player's state is read.
        compose.waitForIdle()
        // single() fails unless exactly one player was created, and that player must be playing.
        assertTrue(players.single().isPlaying)
        compose.tap("Stop")
        compose.waitFor("Play")
    }

    @Test
    fun uploadsAreRefusedOnScreenUntilTheNewUserAgreementIsAccepted() {
        // The terms version is raised after login but before Profile loads, so the screen asks for
        // version 2.
        openProfile { standIn.server.setTermsVersion("2") }
        compose.waitFor("Version 2")
        pickFile("Add photo", "photo.jpg", jpeg)
        compose.waitFor("Accept the User Agreement before uploading.")
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick() // the tick box below the Discoverable switch
        compose.tap("Accept")
        compose.waitFor("User Agreement accepted. Uploads enabled.")
        compose.onNodeWithText("Accepted (version 2). Uploads are enabled.").assertExists()
        // The same pick now uploads, because acceptance enabled uploads.
        pickFile("Add photo", "photo.jpg", jpeg)
        compose.waitFor("Uploaded")
    }

    @Test
    fun subscribeSaysBillingIsUnavailableThenTheTrialStarts() {
        openProfile()
        compose.tap("Subscribe")
        // With billing unavailable here, Subscribe reports it and the trial button stays usable.
        compose.waitFor("Google Play billing is unavailable.")
        compose.tap("Start 14-day trial")
        compose.waitFor("Pro trial started")
        compose.waitFor("Pro is active until", substring = true)
    }

    @Test
    fun trialTakenElsewhereIsRefusedOnScreen() {
        openProfile()
        compose.waitFor("Start 14-day trial")
        // The trial starts through the repository while the screen still offers the button, so the
        // tap reaches the server after the trial is already used.
        runBlocking { standIn.app.musicianRepository.startProTrial() } // e.g. from the Gigs upgrade dialog
        compose.tap("Start 14-day trial")
        compose.waitFor("The free trial has already been used on this account")
    }
}
