/*
 * Unit checks, under Robolectric, for three jam helpers: the local sync packet codec in
 * JamLocalSync, the warning text JamRecordingLimits gives for a take's elapsed time, and
 * downloadTrackToCache's handling of a truncated response. Packets are round-tripped through
 * bytes. Malformed JSON must decode to null, and loosely typed fields must be coerced or given
 * defaults. The download test runs a small HTTP server on a daemon thread on the loopback, which
 * answers twice: first short, then in full.
 */
package com.zalbefen.jamhero.jam

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalbefen.jamhero.jam.audio.JamRecordingLimits
import com.zalbefen.jamhero.jam.audio.downloadTrackToCache
import com.zalbefen.jamhero.jam.local.JamLocalSync
import com.zalbefen.jamhero.jam.local.JamLocalSync.SyncPacket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local sync packet's wire format, the take-length warning the room shows and the soundbooth's track cache. */
@RunWith(RobolectricTestRunner::class)
class JamRulesTest {
    @Before
    fun syncStaysOnTheLoopback() {
        // Sets the broadcast address on JamLocalSync itself before each test, so every use of it
        // in the process stays on the loopback.
        JamLocalSync.broadcastAddress = "127.0.0.1"
    }

    /**
     * Decodes a text as if it had arrived in a buffer of exactly its own length.
     */
    private fun decode(text: String) = text.toByteArray().let { JamLocalSync.decode(it, it.size) }

    @Test
    fun syncPacketsSurviveTheWireWithOrWithoutTheOptionalFields() {
        // Every field is set, including tempo 96 and click mode "all"; encoding then decoding must
        // give back an equal packet.
        val full = SyncPacket(7, "countdown", 1_700_000_003_000, 1_700_000_000_000, 96, "all")
        val bytes = JamLocalSync.encode(full)
        // Only the received length counts, not the rest of the receive buffer.
        assertEquals(full, JamLocalSync.decode(bytes + ByteArray(64) { '}'.code.toByte() }, bytes.size))
        // The epoch and tempo are null and the click mode is left at its default, so the round
        // trip must also work without them.
        val bare = SyncPacket(7, "idle", null, 1_700_000_000_000, null)
        assertEquals(bare, decode(String(JamLocalSync.encode(bare))))
    }

    @Test
    fun malformedSyncPacketsAreDroppedAndLooseFieldsFilledIn() {
        // Each input is empty, not JSON, missing session_id or phase, or has a session id that is
        // not a number; each must decode to null.
        listOf("", "not json", "{}", """{"phase":"idle"}""", """{"session_id":7}""", """{"session_id":"x","phase":"idle"}""")
            .forEach { assertNull(it, decode(it)) }
        val before = System.currentTimeMillis()
        // The session id given as the string "7" is accepted, a non-numeric tempo becomes 0, a
        // blank click mode becomes null, and the missing server time is taken from the clock.
        val loose = decode("""{"session_id":"7","phase":"armed","sync_epoch_ms":null,"tempo_bpm":"fast","click_track_mode":" "}""")!!
        assertEquals(SyncPacket(7, "armed", null, loose.serverTimeMs, 0, null), loose)
        assertTrue(loose.serverTimeMs >= before)
    }

    @Test
    fun longTakesWarnFromTwentyFiveMinutesAndCountTheMinutesLeftUp() {
        val minute = 60_000L
        // The warning starts at exactly 25 minutes (1,500,000 ms); one millisecond earlier there
        // is none.
        assertNull(JamRecordingLimits.limitWarningForElapsedMs(25 * minute - 1))
        assertEquals("Long take — 5 min left before the 30-minute limit.", JamRecordingLimits.limitWarningForElapsedMs(25 * minute))
        // At 29 min + 1 ms there are 0.99998 minutes left, shown as 1 min, so the minutes left are
        // rounded up.
        assertEquals("Long take — 1 min left before the 30-minute limit.", JamRecordingLimits.limitWarningForElapsedMs(29 * minute + 1))
        assertEquals(
            "Take has reached the 30-minute limit — stop recording now.",
            JamRecordingLimits.limitWarningForElapsedMs(30 * minute),
        )
    }

    @Test
    fun aDownloadCutShortIsFetchedAgainNotReusedFromTheCache() = runBlocking {
        // 4096 bytes in a repeating 0..12 pattern, so a short or shifted copy would not compare
        // equal.
        val take = ByteArray(4096) { (it % 13).toByte() }
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            // The first answer promises the whole take and ends halfway; the second sends it all.
            thread(isDaemon = true) {
                runCatching {
                    // The first connection gets 2048 bytes and the second all 4096, while
                    // Content-Length claims 4096 both times.
                    listOf(take.size / 2, take.size).forEach { sent ->
                        server.accept().use { s ->
                            s.getInputStream().bufferedReader().let { r -> while (!r.readLine().isNullOrEmpty()) Unit }
                            val head = "HTTP/1.1 200 OK\r\nContent-Length: ${take.size}\r\n\r\n".toByteArray()
                            s.getOutputStream().write(head + take.copyOf(sent))
                        }
                    }
                }
            }
            val context = ApplicationProvider.getApplicationContext<Context>()
            val url = "http://127.0.0.1:${server.localPort}/take.m4a"
            // The first download must fail on the short body. The second must fetch the file again
            // and return all of it, rather than reuse the partial file from the cache.
            assertTrue(runCatching { downloadTrackToCache(context, url, "take.m4a") }.isFailure)
            assertArrayEquals(take, downloadTrackToCache(context, url, "take.m4a").readBytes())
        }
    }
}
