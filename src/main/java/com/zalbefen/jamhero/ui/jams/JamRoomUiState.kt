/*
 * Holds everything a jam room screen shows as one value built from read-only properties: the
 * loading, error and message flags, the room with its members and tracks, the recording, upload
 * and sync progress, the invites, the waveform samples and the menu and panel visibility.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.remote.InvitableFriendPayload
import com.zalbefen.jamhero.data.remote.JamMemberPayload
import com.zalbefen.jamhero.data.remote.JamRoomPayload
import com.zalbefen.jamhero.data.remote.JamSessionInvitePayload
import com.zalbefen.jamhero.data.remote.JamTrackPayload
import com.zalbefen.jamhero.jam.audio.PendingJamTrackUpload

/**
 * The defaults give a starting state where isLoading is true and every other field is empty, null,
 * false or zero. As a data class, copy(...) yields changed states, and equality compares every
 * field.
 */
data class JamRoomUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    val room: JamRoomPayload? = null,
    val members: List<JamMemberPayload> = emptyList(),
    val tracks: List<JamTrackPayload> = emptyList(),
    val serverTracks: List<JamTrackPayload> = emptyList(),
    val trackSyncNote: String? = null,
    val recordingLocal: Boolean = false,
    val uploading: Boolean = false,
    val hotspotInfo: String? = null,
    val localSyncActive: Boolean = false,
    val countdownSeconds: Int? = null,
    val invitableFriends: List<InvitableFriendPayload> = emptyList(),
    val sessionInvites: List<JamSessionInvitePayload> = emptyList(),
    val invitingUserId: Int? = null,
    val waveformSamples: List<Float> = emptyList(),
    val overdubOffsetMs: Long = 0L,
    val localElapsedMs: Long = 0L,
    val menuExpanded: Boolean = false,
    val showInvitePanel: Boolean = false,
    val pendingUploads: List<PendingJamTrackUpload> = emptyList(),
    val uploadStatus: String? = null,
    val recordingLimitWarning: String? = null,
    val clickTrackBusy: Boolean = false,
)
