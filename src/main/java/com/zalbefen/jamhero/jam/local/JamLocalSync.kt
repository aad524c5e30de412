/*
 * Shares session state over the LAN as UDP datagrams, each holding a JSON object. A Broadcaster
 * encodes one SyncPacket and resends it to broadcastAddress on PORT every repeatMs. A Listener
 * binds PORT, decodes each datagram it receives and passes the valid ones to onPacket on an IO
 * thread. Each instance keeps one job and one socket: start calls stop first, so only one loop
 * runs per instance. stop cancels the job and closes the socket, which also ends a receive that is
 * waiting.
 */
package com.zalbefen.jamhero.jam.local

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * LAN sync for Local JAM (no central server).
 *
 * One device broadcasts small JSON packets on [PORT]; peers on the same network receive
 * and decode them into [SyncPacket]s.
 */
object JamLocalSync {
    const val PORT = 19876

    /** Where the broadcaster sends; tests and runs on one machine point it at 127.0.0.1. */
    @Volatile
    var broadcastAddress = "255.255.255.255"

    data class SyncPacket(
        val sessionId: Int,
        val phase: String,
        val syncEpochMs: Long?,
        val serverTimeMs: Long,
        val tempoBpm: Int?,
        /** Click track mode announced by the host, or null if none was announced. */
        val clickTrackMode: String? = null,
    )

    /**
     * Null optional fields are left out rather than written as JSON null, and decode reads a
     * missing key as null.
     */
    fun encode(packet: SyncPacket): ByteArray {
        val json = JSONObject()
            .put("session_id", packet.sessionId)
            .put("phase", packet.phase)
            .put("server_time_ms", packet.serverTimeMs)
        packet.syncEpochMs?.let { json.put("sync_epoch_ms", it) }
        packet.tempoBpm?.let { json.put("tempo_bpm", it) }
        packet.clickTrackMode?.let { json.put("click_track_mode", it) }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns null for any text that fails to parse or lacks session_id or phase, so bad datagrams
     * are dropped. length limits the read to the bytes actually received, because the buffer is
     * reused.
     */
    fun decode(bytes: ByteArray, length: Int): SyncPacket? = try {
        val json = JSONObject(String(bytes, 0, length, Charsets.UTF_8))
        val sessionId = json.getInt("session_id")
        val phase = json.getString("phase")
        // The isNull check is needed because getLong on a JSON null would throw and the whole
        // packet would be discarded.
        val syncEpochMs = if (json.has("sync_epoch_ms") && !json.isNull("sync_epoch_ms")) {
            json.getLong("sync_epoch_ms")
        } else {
            null
        }
        // If server_time_ms is missing, the receiver's own clock at decode time is used.
        val serverTimeMs = json.optLong("server_time_ms", System.currentTimeMillis())
        // A tempo_bpm key that is present but not numeric gives 0, not null.
        val tempoBpm = if (json.has("tempo_bpm")) json.optInt("tempo_bpm") else null
        // A blank mode string is treated the same as a missing one.
        val clickMode = json.optString("click_track_mode", null)?.takeIf { it.isNotBlank() }
        SyncPacket(sessionId, phase, syncEpochMs, serverTimeMs, tempoBpm, clickMode)
    } catch (_: Throwable) {
        null
    }

    private fun openBoundSocket(): DatagramSocket =
        DatagramSocket(null).apply {
            // Reuse must be set before bind so several listeners on one device can share the port.
            // A failed bind closes the socket, as the caller never gets it to close.
            try {
                reuseAddress = true
                bind(InetSocketAddress(PORT))
            } catch (e: Exception) {
                close()
                throw e
            }
            broadcast = true
        }

    class Listener(
        private val scope: CoroutineScope,
        private val onPacket: (SyncPacket) -> Unit,
    ) {
        private var job: Job? = null
        private var socket: DatagramSocket? = null

        fun start() {
            stop()
            job = scope.launch(Dispatchers.IO) {
                var sock: DatagramSocket? = null
                try {
                    // The 400 ms timeout means a cancelled job leaves the loop within about one
                    // poll.
                    sock = openBoundSocket().apply { soTimeout = 400 }
                    // The socket is stored in the field so stop() can close it from outside this
                    // coroutine.
                    socket = sock
                    // A datagram longer than 2048 bytes is cut short, so its JSON fails to parse
                    // and decode drops it.
                    val buf = ByteArray(2048)
                    while (isActive) {
                        try {
                            val pkt = DatagramPacket(buf, buf.size)
                            sock.receive(pkt)
                            // onPacket runs inside the receive loop, so an exception it throws is
                            // caught below and stops this listener.
                            decode(buf, pkt.length)?.let(onPacket)
                        } catch (_: SocketTimeoutException) {
                            // poll again
                        }
                    }
                } catch (_: Exception) {
                    // socket closed or unavailable
                } finally {
                    runCatching { sock?.close() }
                    // The identity check stops an old job that finishes late from clearing the
                    // socket opened by a newer start.
                    if (socket === sock) {
                        socket = null
                    }
                }
            }
        }

        fun stop() {
            job?.cancel()
            job = null
            runCatching { socket?.close() }
            socket = null
        }
    }

    class Broadcaster(private val scope: CoroutineScope) {
        private var job: Job? = null
        private var socket: DatagramSocket? = null

        /**
         * The packet stays fixed while the loop runs, so a new phase or tempo needs another start
         * call.
         */
        fun start(packet: SyncPacket, repeatMs: Long = 200L) {
            stop()
            job = scope.launch(Dispatchers.IO) {
                var sock: DatagramSocket? = null
                try {
                    // Sends from an unbound ephemeral port, so it does not take PORT away from the
                    // listeners.
                    sock = DatagramSocket().apply { broadcast = true }
                    socket = sock
                    val payload = encode(packet)
                    // The address is resolved only once per start, so changing broadcastAddress
                    // takes effect on the next start.
                    val addr = InetAddress.getByName(broadcastAddress)
                    while (isActive) {
                        sock.send(DatagramPacket(payload, payload.size, addr, PORT))
                        // delay can be cancelled, so stop ends the loop between two sends.
                        delay(repeatMs)
                    }
                } finally {
                    runCatching { sock?.close() }
                    if (socket === sock) {
                        socket = null
                    }
                }
            }
        }

        fun stop() {
            job?.cancel()
            job = null
            runCatching { socket?.close() }
            socket = null
        }

        /**
         * False before start, after stop, and after the loop ends with an error.
         */
        val isRunning: Boolean get() = job?.isActive == true
    }
}
