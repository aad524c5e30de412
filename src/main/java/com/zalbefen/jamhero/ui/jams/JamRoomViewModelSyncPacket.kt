package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.jam.local.JamLocalSync
import kotlinx.coroutines.flow.update

/**
 * The phase and sync epoch always apply; the click track mode changes only when the packet carries
 * one. They are written into the room first: a member on the conductor's hotspot may not reach the
 * server, and the scheduled start and the click track read the phase and epoch from the room.
 */
internal suspend fun JamRoomViewModel.applyRemoteSyncPacket(packet: JamLocalSync.SyncPacket) {
    _uiState.update { state ->
        state.copy(
            room = state.room?.let { room ->
                room.copy(
                    recordingPhase = packet.phase,
                    syncEpochMs = packet.syncEpochMs,
                    clickTrackMode = packet.clickTrackMode ?: room.clickTrackMode,
                )
            },
        )
    }
    // Schedules the take on a new countdown epoch and refreshes the click track from the room.
    applySyncPacket(packet.phase, packet.syncEpochMs)
}
