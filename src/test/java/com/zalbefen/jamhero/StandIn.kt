package com.zalbefen.jamhero

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import standin.server.BackendStandIn

/**
 * Starts the backend stand-in and points the app's server URL setting at it, signed out. Order it
 * before the activity rule, so the app's first request already goes to the stand-in.
 */
class StandInRule : ExternalResource() {
    val server = BackendStandIn()
    val app: JamHeroApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Robolectric builds a new Application per test but keeps these statics, which would hand
        // later tests the first test's Application and cache directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val url = server.start()
        runBlocking {
            app.settingsRepository.setServerUrl(url)
            app.settingsRepository.logout()
        }
    }

    override fun after() = server.stop()
}

/** Signs [username] in through the login screen as a user would and waits for MainShell; returns the user id. */
fun ComposeTestRule.logInThroughScreen(standIn: StandInRule, username: String = "tester"): Int {
    val id = standIn.server.seedUser(username, "secret-pw")
    // the login screen shows once DataStore has answered
    waitUntil(15_000) { onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Username").performTextInput(username)
    onNodeWithText("Password").performTextInput("secret-pw")
    onNodeWithText("Log in").performClick()
    waitUntil(15_000) { onAllNodesWithText("Profile").fetchSemanticsNodes().isNotEmpty() }
    return id
}

/** Calls api/mobile/[endpoint].php as [username] (password "secret-pw"), as that user's own phone would. */
internal fun BackendStandIn.apiAs(username: String, endpoint: String, body: RequestBody): String {
    val http = OkHttpClient()
    fun post(ep: String, b: RequestBody, token: String? = null) = http.newCall(
        Request.Builder().url("${baseUrl}api/mobile/$ep.php").post(b)
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
    ).execute().use { it.body!!.string() }
    val login = post("login", """{"username":"$username","password":"secret-pw"}""".toRequestBody())
    return post(endpoint, body, JsonParser.parseString(login).asJsonObject["token"].asString)
}

internal fun BackendStandIn.apiAs(username: String, endpoint: String, json: String) =
    apiAs(username, endpoint, json.toRequestBody("application/json".toMediaType()))

internal fun ComposeTestRule.exists(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Waits for [condition] while the main looper's clock runs on, so polls and timers fire. */
internal fun ComposeTestRule.waitWhileRunning(what: String, condition: () -> Boolean) = try {
    waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
} catch (e: Throwable) {
    val texts = onAllNodes(isRoot()).printToString(Int.MAX_VALUE).lines().filter { "Text = " in it }
    throw AssertionError("Waiting for $what; on screen:\n" + texts.joinToString("\n"), e)
}

internal fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitWhileRunning(text) { exists(text, substring) }

internal fun ComposeTestRule.waitUntilGone(text: String) = waitWhileRunning("no $text") { !exists(text) }

/** Waits for the button labelled [text], scrolls to it and taps it; [index] -1 takes the last one. */
internal fun ComposeTestRule.tap(text: String, index: Int = 0) {
    val button = hasText(text) and hasClickAction()
    waitWhileRunning("button $text") { onAllNodes(button).fetchSemanticsNodes().size > index }
    val node = onAllNodes(button).run { get(if (index < 0) fetchSemanticsNodes().size - 1 else index) }
    runCatching { node.performScrollTo() }
    node.performClick()
}
