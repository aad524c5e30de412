package com.zalbefen.jamhero.data.repository

import com.zalbefen.jamhero.data.remote.ActionRequest
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.JamRoomStateResponse
import com.zalbefen.jamhero.data.remote.JamTrackPayload

class MusicianRepository(
    private val apiClientFactory: ApiClientFactory,
) {
    suspend fun jamDeleteTrack(sessionId: Int, trackId: Int) {
        // Track deletes and trims go through jamArchive, not jamAction, and send no platform
        // field.
        val response = apiClientFactory.jamApi().jamArchive(ActionRequest(action = "delete_track", sessionId = sessionId, trackId = trackId))
        if (!response.ok) throw IllegalStateException(response.error ?: response.message ?: "Delete failed")
    }

    suspend fun jamUpdateTrackTrim(sessionId: Int, trackId: Int, trimStartMs: Int, trimEndMs: Int): JamTrackPayload {
        val response = apiClientFactory.jamApi().jamArchive(
            ActionRequest(
                action = "update_track_trim",
                sessionId = sessionId,
                trackId = trackId,
                trimStartMs = trimStartMs,
                trimEndMs = trimEndMs,
            ),
        )
        // A response with ok=false is an error even if it carries a track, and ok=true with no
        // track also throws; the message prefers error, then message, then the fixed text.
        return response.track?.takeIf { response.ok }
            ?: throw IllegalStateException(response.error ?: response.message ?: "Trim save failed")
    }

    /**
     * force defaults to true, so callers that omit it send force=true rather than leaving it out.
     */
    suspend fun jamExportSession(sessionId: Int, force: Boolean = true): String {
        val response = apiClientFactory.jamApi().jamArchive(
            ActionRequest(action = "export_session", sessionId = sessionId, force = force, platform = "android"),
        )
        // A blank URL counts as failure even when ok is true, so callers always get a non-empty
        // string.
        return response.downloadUrl?.takeIf { response.ok && it.isNotBlank() }
            ?: throw IllegalStateException(response.error ?: response.message ?: "Export failed")
    }

    suspend fun jamGoLive(sessionId: Int) {
        jamAction(action = "go_live", sessionId = sessionId)
    }

    suspend fun jamArmRecording(sessionId: Int) {
        jamAction(action = "arm_recording", sessionId = sessionId)
    }

    suspend fun jamStartRecording(sessionId: Int, overdubOffsetMs: Int? = null) {
        jamAction(action = "start_recording", sessionId = sessionId, overdubOffsetMs = overdubOffsetMs)
    }

    suspend fun jamStopRecording(sessionId: Int, takeLabel: String? = null) {
        jamAction(action = "stop_recording", sessionId = sessionId, takeLabel = takeLabel)
    }

    suspend fun jamSetOverdubOffset(sessionId: Int, offsetMs: Int) {
        jamAction(action = "set_overdub_offset", sessionId = sessionId, overdubOffsetMs = offsetMs)
    }

    suspend fun jamFinishSession(sessionId: Int): String {
        val response = apiClientFactory.jamApi().jamAction(
            ActionRequest(
                action = "finish_session",
                sessionId = sessionId,
                platform = "android",
            ),
        )
        if (!response.ok) {
            throw IllegalStateException(response.error ?: response.message ?: "Jam action failed")
        }
        // On success the server's message is shown if present; error is not checked here because
        // ok already passed.
        return response.message ?: "Jam session complete"
    }

    suspend fun jamEnableLocalSync(sessionId: Int, enabled: Boolean) {
        jamAction(action = "enable_local_sync", sessionId = sessionId, enabled = enabled)
    }

    suspend fun jamSetClickTrack(sessionId: Int, mode: String): JamRoomStateResponse {
        val response = apiClientFactory.jamApi().jamAction(
            ActionRequest(
                action = "set_click_track",
                sessionId = sessionId,
                platform = "android",
                clickTrackMode = mode,
            ),
        )
        if (!response.ok) {
            throw IllegalStateException(response.error ?: response.message ?: "Could not update click track")
        }
        // The whole response is returned so the caller can use the room state that comes back with
        // the click track change.
        return response
    }

    /**
     * Every jamAction request sends platform "android"; any argument left null is passed as null
     * in the request.
     */
    private suspend fun jamAction(
        action: String,
        sessionId: Int,
        enabled: Boolean? = null,
        overdubOffsetMs: Int? = null,
        takeLabel: String? = null,
    ) {
        val response = apiClientFactory.jamApi().jamAction(
            ActionRequest(
                action = action,
                sessionId = sessionId,
                enabled = enabled,
                overdubOffsetMs = overdubOffsetMs,
                platform = "android",
                // Take labels are cut to 80 characters.
                takeLabel = takeLabel?.take(80),
            ),
        )
        // A failed action throws rather than returning a status, so callers must catch to tell
        // failure apart.
        if (!response.ok) {
            throw IllegalStateException(response.error ?: response.message ?: "Jam action failed")
        }
    }
}
