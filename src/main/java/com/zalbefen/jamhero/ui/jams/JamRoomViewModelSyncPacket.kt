package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.jam.local.JamLocalSync
import kotlinx.coroutines.flow.update

/**
 * The phase and sync epoch always apply; the click track mode changes only when the packet carries
 * one.
 */
private suspend fun JamRoomViewModel.applyRemoteSyncPacket(packet: JamLocalSync.SyncPacket) {
    applySyncPacket(packet.phase, packet.syncEpochMs)
    packet.clickTrackMode?.let { mode ->
        _uiState.update { state ->
            state.copy(room = state.room?.copy(clickTrackMode = mode))
        }
        // Reads the state after the update so the click track sees the new mode.
        updateClickTrack(_uiState.value.room)
    }
}
