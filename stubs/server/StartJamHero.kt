// The start command's host (README: "Start"): Robolectric stands in for the device. It starts the
// backend stand-in on 127.0.0.1, points the app's server URL setting at it, launches MainActivity,
// prints the texts on the first screen and saves a screenshot under target/screenshots.
package standin.server

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJamHero {
    private val server = BackendStandIn()

    // Runs before the activity starts, so the app's first request already goes to the stand-in.
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            val url = server.start()
            println("backend stand-in: $url")
            val app = ApplicationProvider.getApplicationContext<JamHeroApp>()
            runBlocking { app.settingsRepository.setServerUrl(url) }
        }

        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("first screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
