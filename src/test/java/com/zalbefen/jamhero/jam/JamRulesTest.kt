package com.zalbefen.jamhero.jam

import com.zalbefen.jamhero.jam.audio.JamRecordingLimits
import com.zalbefen.jamhero.jam.local.JamLocalSync
import com.zalbefen.jamhero.jam.local.JamLocalSync.SyncPacket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The local sync packet's wire format and the take-length warning the room shows. */
class JamRulesTest {
    @Before
    fun syncStaysOnTheLoopback() {
        JamLocalSync.broadcastAddress = "127.0.0.1"
    }

    private fun decode(text: String) = text.toByteArray().let { JamLocalSync.decode(it, it.size) }

    @Test
    fun syncPacketsSurviveTheWireWithOrWithoutTheOptionalFields() {
        val full = SyncPacket(7, "countdown", 1_700_000_003_000, 1_700_000_000_000, 96, "all")
        val bytes = JamLocalSync.encode(full)
        // Only the received length counts, not the rest of the receive buffer.
        assertEquals(full, JamLocalSync.decode(bytes + ByteArray(64) { '}'.code.toByte() }, bytes.size))
        val bare = SyncPacket(7, "idle", null, 1_700_000_000_000, null)
        assertEquals(bare, decode(String(JamLocalSync.encode(bare))))
    }

    @Test
    fun malformedSyncPacketsAreDroppedAndLooseFieldsFilledIn() {
        listOf("", "not json", "{}", """{"phase":"idle"}""", """{"session_id":7}""", """{"session_id":"x","phase":"idle"}""")
            .forEach { assertNull(it, decode(it)) }
        val before = System.currentTimeMillis()
        val loose = decode("""{"session_id":"7","phase":"armed","sync_epoch_ms":null,"tempo_bpm":"fast","click_track_mode":" "}""")!!
        assertEquals(SyncPacket(7, "armed", null, loose.serverTimeMs, 0, null), loose)
        assertTrue(loose.serverTimeMs >= before)
    }

    @Test
    fun longTakesWarnFromTwentyFiveMinutesAndCountTheMinutesLeftUp() {
        val minute = 60_000L
        assertNull(JamRecordingLimits.limitWarningForElapsedMs(25 * minute - 1))
        assertEquals("Long take — 5 min left before the 30-minute limit.", JamRecordingLimits.limitWarningForElapsedMs(25 * minute))
        assertEquals("Long take — 1 min left before the 30-minute limit.", JamRecordingLimits.limitWarningForElapsedMs(29 * minute + 1))
        assertEquals(
            "Take has reached the 30-minute limit — stop recording now.",
            JamRecordingLimits.limitWarningForElapsedMs(30 * minute),
        )
    }
}
