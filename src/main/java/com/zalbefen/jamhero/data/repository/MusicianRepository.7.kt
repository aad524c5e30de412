package com.zalbefen.jamhero.data.repository

import com.zalbefen.jamhero.data.remote.ActionRequest
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.GenericResponse
import com.zalbefen.jamhero.data.remote.JamTrackPayload
import com.zalbefen.jamhero.data.remote.SongBuilderResponse

class MusicianRepository(
    private val apiClientFactory: ApiClientFactory,
) {
    // ── Public API ──────────────────────────────────────────────────────────

    suspend fun createSoloJam(title: String?): GenericResponse = apiCall {
        val response = apiClientFactory.jamApi().create(
            ActionRequest(
                action = "create_solo",
                title = title?.ifBlank { null },
                source = "android",
            ),
        )
        guardResponse(response)
        response
    }

    /**
     * Each of gainDb, muted and solo is optional and defaults to null, so a caller can pass only
     * the setting it changes.
     */
    suspend fun jamUpdateTrackMix(
        sessionId: Int,
        trackId: Int,
        gainDb: Float? = null,
        muted: Boolean? = null,
        solo: Boolean? = null,
    ) {
        // The reply is checked only for ok; nothing from it is returned.
        val body = apiClientFactory.jamApi().jamArchive(
            ActionRequest(
                action = "update_track_mix",
                sessionId = sessionId,
                trackId = trackId,
                source = "android",
                gainDb = gainDb,
                isMuted = muted,
                isSolo = solo,
            ),
        )
        if (!body.ok) {
            // The thrown message prefers the server's error, then its message, and only then a
            // fixed local text; every call below follows the same order.
            throw IllegalStateException(body.error ?: body.message ?: "Mix update failed")
        }
    }

    suspend fun jamUpdateTrackTakeLabel(
        sessionId: Int,
        trackId: Int,
        takeLabel: String,
    ): JamTrackPayload {
        // Caps the label at its first 80 characters; whitespace is not stripped, so a long label
        // is cut mid-word and a short one passes unchanged.
        val trimmed = takeLabel.take(80)
        val body = apiClientFactory.jamApi().jamArchive(
            ActionRequest(
                action = "update_track_take_label",
                sessionId = sessionId,
                trackId = trackId,
                source = "android",
                takeLabel = trimmed,
            ),
        )
        // A successful reply without a track counts as a failure too, which lets the return below
        // hand back a non-null track.
        if (!body.ok || body.track == null) {
            throw IllegalStateException(body.error ?: body.message ?: "Rename failed")
        }
        return body.track
    }

    suspend fun jamSongBuilderAssignTake(
        sessionId: Int,
        sectionName: String,
        recordingId: Int,
        sectionLetter: String? = null,
        sectionIndex: Int? = null,
    ): SongBuilderResponse {
        val body = apiClientFactory.jamApi().songBuilder(
            ActionRequest(
                action = "song_builder_assign_take",
                sessionId = sessionId,
                source = "android",
                sectionName = sectionName,
                jamRecordingId = recordingId,
                sectionLetter = sectionLetter,
                sectionIndex = sectionIndex,
            ),
        )
        if (!body.ok) {
            throw IllegalStateException(body.error ?: body.message ?: "Assign failed")
        }
        return body
    }

    /**
     * Sends the same fields as the assign call, differing only in the action name.
     */
    suspend fun jamSongBuilderUnassignTake(
        sessionId: Int,
        sectionName: String,
        recordingId: Int,
        sectionLetter: String? = null,
        sectionIndex: Int? = null,
    ): SongBuilderResponse {
        val body = apiClientFactory.jamApi().songBuilder(
            ActionRequest(
                action = "song_builder_unassign_take",
                sessionId = sessionId,
                source = "android",
                sectionName = sectionName,
                jamRecordingId = recordingId,
                sectionLetter = sectionLetter,
                sectionIndex = sectionIndex,
            ),
        )
        if (!body.ok) {
            throw IllegalStateException(body.error ?: body.message ?: "Unassign failed")
        }
        return body
    }

    /**
     * The pattern goes out unchanged as the recipe, with no trimming or length limit here.
     */
    suspend fun jamSongBuilderSetRecipe(
        sessionId: Int,
        pattern: String,
    ): SongBuilderResponse {
        val body = apiClientFactory.jamApi().songBuilder(
            ActionRequest(
                action = "song_builder_set_recipe",
                sessionId = sessionId,
                source = "android",
                recipe = pattern,
            ),
        )
        if (!body.ok) {
            throw IllegalStateException(body.error ?: body.message ?: "Recipe update failed")
        }
        return body
    }

}
