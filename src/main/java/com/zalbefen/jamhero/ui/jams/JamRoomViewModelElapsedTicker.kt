/*
 * Updates the shown recording time and limit warning every 250 ms while the scope is active. It
 * extrapolates from the room snapshot's elapsed value plus the device time that has passed since
 * the server timestamp.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.remote.JamRoomPayload
import com.zalbefen.jamhero.jam.audio.JamRecordingLimits
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun JamRoomViewModel.runElapsedTicker(
    scope: CoroutineScope,
    room: JamRoomPayload,
) {
    while (scope.isActive) {
        val base = room.recordingElapsedMs ?: 0L
        // Without a server time the delta is always near zero, so elapsed stays at the base.
        val serverNow = room.serverTimeMs ?: System.currentTimeMillis()
        // For example, a base of 5000 with a server time 2000 ms ago gives 7000. A server clock
        // ahead of the device adds nothing.
        val elapsed = base + (
            System.currentTimeMillis() - serverNow
        ).coerceAtLeast(0)
        val clamped = elapsed.coerceAtLeast(0)
        // Warnings apply only while this device records locally.
        val limitWarning = if (_uiState.value.recordingLocal) {
            JamRecordingLimits.limitWarningForElapsedMs(clamped)
        } else {
            null
        }
        _uiState.update { it.copy(localElapsedMs = clamped, recordingLimitWarning = limitWarning) }
        delay(250)
    }
}
