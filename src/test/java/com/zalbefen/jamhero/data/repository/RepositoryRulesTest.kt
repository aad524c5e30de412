package com.zalbefen.jamhero.data.repository

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.remote.UpgradeRequiredException
import com.zalbefen.jamhero.logging.ClientLogManager
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.BackendStandIn

/** The repository's rules and error paths, wired as JamHeroApp wires them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val app = ApplicationProvider.getApplicationContext<JamHeroApp>()
    private val repo = app.musicianRepository
    private val server = BackendStandIn()
    private lateinit var baseUrl: String

    @Before
    fun startServer() = runBlocking {
        baseUrl = server.start()
        app.settingsRepository.setServerUrl(baseUrl)
        app.settingsRepository.logout()
    }

    @After
    fun stopServer() = server.stop()

    private fun signIn(name: String) = runBlocking {
        server.seedUser(name, "secret-pw")
        assertTrue(repo.login(name, "secret-pw").isSuccess)
    }

    private inline fun <reified T : Throwable> failure(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return e
            throw e
        }
        fail("expected ${T::class.simpleName}")
        error("unreachable")
    }

    @Test
    fun serverRefusalsBecomeTheirOwnErrors() = runBlocking {
        server.seedUser("ana", "secret-pw")
        assertEquals("Invalid username or password", repo.login("ana", "wrong").exceptionOrNull()?.message)
        assertTrue(repo.login("ana", "secret-pw").isSuccess)
        // Gigs are Pro only
        val upgrade = failure<UpgradeRequiredException> {
            runBlocking { repo.createGig("Wedding", "Bass", 100.0, "2030-01-01 20:00:00", "Hall", "", 0.0) }
        }
        assertEquals("gigs", upgrade.feature)
        // A new User Agreement version must be accepted before uploads
        server.setTermsVersion("2")
        val photo = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        failure<TermsAcceptanceRequiredException> { runBlocking { repo.uploadGalleryPhoto(photo) } }
        repo.acceptTerms()
        assertEquals(1, repo.uploadGalleryPhoto(photo).gallery?.size)
    }

    @Test
    fun onlyAPurchaseTheTestMarkedPaidVerifiesAndForOneAccount() = runBlocking {
        signIn("eve")
        val product = "jamhero_pro_monthly"
        val refused = failure<IllegalStateException> { runBlocking { repo.verifyGooglePlayPurchase("tok-1", product) } }
        assertEquals("Purchase could not be verified", refused.message)
        server.markPurchasePaid("tok-1")
        assertTrue(repo.verifyGooglePlayPurchase("tok-1", product).isPro)
        signIn("finn")
        failure<IllegalStateException> { runBlocking { repo.verifyGooglePlayPurchase("tok-1", product) } }
        assertFalse(repo.subscriptionStatus().isPro)
    }

    @Test
    fun unauthorizedMediaCallEndsTheSession() = runBlocking {
        app.settingsRepository.saveLogin("not-a-token", "ghost", userId = 5)
        val expired = CoroutineScope(Dispatchers.Unconfined).async { SessionManager.sessionExpired.first() }
        failure<IllegalStateException> { runBlocking { repo.fetchProfileMedia() } }
        withTimeout(5_000) { expired.await() }
        assertFalse(app.settingsRepository.isLoggedInSync())
    }

    @Test
    fun jamUploadRetriesThenGivesUp() = runBlocking {
        signIn("bob")
        val take = File(app.cacheDir, "take.m4a").apply { writeBytes(ByteArray(64)) }
        val attempts = mutableListOf<Int>()
        // no such session: every attempt is refused
        failure<IllegalStateException> {
            runBlocking { repo.uploadJamTrack(424242, take, 1000, 0, "stem", maxAttempts = 2, onAttempt = { n, _ -> attempts += n }) }
        }
        assertEquals(listOf(1, 2), attempts)
    }

    @Test
    fun clientLogsQueueAndUploadInBatchesKeepingThemOnFailure() = runBlocking {
        signIn("cyd")
        val settings = app.settingsRepository
        val token = settings.getTokenSync()!!
        val logs = ClientLogManager(app, settings)
        val queueFile = File(app.filesDir, "client_logs_pending.json")
        fun queued() = runCatching { JsonParser.parseString(queueFile.readText()).asJsonArray.size() }.getOrDefault(0)
        logs.flushBlocking()
        val sentBefore = server.logEntries().size
        // signed out: entries only queue
        settings.logout()
        repeat(60) { logs.info("test", "entry $it") }
        withTimeout(10_000) { while (queued() < 60) kotlinx.coroutines.delay(50) }
        kotlinx.coroutines.delay(200)
        settings.saveLogin(token, "cyd")
        // a failed upload keeps every entry
        settings.setServerUrl(ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/app/" })
        logs.flushBlocking()
        assertEquals(60, queued())
        settings.setServerUrl(baseUrl)
        logs.flushBlocking()
        assertEquals("one batch of 50", sentBefore + 50, server.logEntries().size)
        logs.flushBlocking()
        assertEquals(sentBefore + 60, server.logEntries().size)
        assertEquals(0, queued())
    }

    @Test
    fun crashIsReportedOnTheNextStart() = runBlocking {
        signIn("dina")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(server.logEntries().any { it.category == "crash" && it.message == "boom" })
        // the next process start builds a new log manager, which resends the saved report
        val nextStart = ClientLogManager(app, app.settingsRepository)
        nextStart.reportPreviousCrashIfAny()
        nextStart.flushBlocking()
        withTimeout(10_000) {
            while (server.logEntries().none { it.message == "Recovered crash report from previous app session" }) {
                kotlinx.coroutines.delay(50)
            }
        }
    }
}
