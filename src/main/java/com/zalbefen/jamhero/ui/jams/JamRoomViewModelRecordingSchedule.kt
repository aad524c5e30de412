/*
 * Waits until the given epoch, then starts local recording only if the room exists and is in
 * countdown or recording.
 */
package com.zalbefen.jamhero.ui.jams

import kotlinx.coroutines.delay

internal suspend fun JamRoomViewModel.runScheduledRecording(epochMs: Long) {
    val delayMs = epochMs - System.currentTimeMillis()
    // A past epoch starts recording at once.
    if (delayMs > 0) delay(delayMs)
    val room = _uiState.value.room ?: return
    val ready = room.recordingPhase in listOf("countdown", "recording")
    if (!ready) return
    startLocalRecording()
}
