package com.zalbefen.jamhero.data.repository

import com.zalbefen.jamhero.data.remote.ActionRequest
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.GenericResponse
import com.zalbefen.jamhero.data.remote.GigPayload
import com.zalbefen.jamhero.data.remote.InvitableFriendPayload
import com.zalbefen.jamhero.data.remote.JamSessionInvitePayload

/**
 * Covers the jam, open mic, invite, session invite and gig calls that go through the remote APIs.
 */
class MusicianRepository(
    private val apiClientFactory: ApiClientFactory,
) {

    /**
     * Fails through guardResponse when the server rejects the jam, so callers only see accepted
     * responses.
     */
    suspend fun createJam(
        title: String,
        genre: String,
        scheduledAt: String,
        locationName: String,
        latitude: Double?,
        longitude: Double?,
        description: String,
        inviteUserIds: List<Int>,
        openMic: Boolean,
    ): GenericResponse = apiCall {
        // Empty invite lists and a false open-mic flag are sent as null rather than as an empty
        // list or false, so those fields carry a value only when set; session_mode becomes
        // "open_mic" only together with open_mic.
        apiClientFactory.jamApi().create(
            ActionRequest(
                action = "create",
                latitude = latitude,
                longitude = longitude,
                genre = genre,
                title = title,
                description = description,
                jamAt = scheduledAt,
                location = locationName,
                invite_user_ids = inviteUserIds.ifEmpty { null },
                open_mic = if (openMic) true else null,
                session_mode = if (openMic) "open_mic" else null,
            ),
        ).also { guardResponse(it) }
    }

    suspend fun joinOpenMic(sessionId: Int): GenericResponse = apiCall {
        apiClientFactory.jamApi().joinOpenMic(
            ActionRequest(action = "join_open_mic", session_id = sessionId),
        ).also { guardResponse(it) }
    }

    /**
     * A null sessionId is still sent in the request, so friends can be listed before a session
     * exists.
     */
    suspend fun invitableFriends(sessionId: Int? = null): List<InvitableFriendPayload> = apiCall {
        apiClientFactory.jamApi().invitableFriends(
            ActionRequest(action = "invitable_friends", session_id = sessionId),
        ).let { response ->
            if (!response.ok) error(response.error ?: "Could not load friends")
            // A successful response with no friends field yields an empty list instead of failing.
            response.friends.orEmpty()
        }
    }

    /**
     * The server message is used when there is no error text, before falling back to the fixed
     * wording.
     */
    suspend fun inviteFriendToJam(sessionId: Int, friendUserId: Int): GenericResponse = apiCall {
        apiClientFactory.jamApi().inviteToJam(
            ActionRequest(
                action = "invite",
                session_id = sessionId,
                friend_user_id = friendUserId,
            ),
        ).also { response ->
            if (!response.ok) error(response.error ?: response.message ?: "Invite failed")
        }
    }

    suspend fun sessionInvites(sessionId: Int): List<JamSessionInvitePayload> = apiCall {
        apiClientFactory.jamApi().sessionInvites(
            ActionRequest(action = "session_invites", session_id = sessionId),
        ).let { response ->
            if (!response.ok) error(response.error ?: "Could not load invites")
            response.invites.orEmpty()
        }
    }

    /**
     * Unlike most calls here, this one is not wrapped in apiCall, so an error status or the
     * error() below goes straight to the caller.
     */
    suspend fun respondJamInvite(inviteId: Int, accept: Boolean): GenericResponse =
        apiClientFactory.jamApi().respondInvite(
            ActionRequest(
                action = "respond_invite",
                invite_id = inviteId,
                accept = accept,
            ),
        ).also { response ->
            if (!response.ok) error(response.error ?: response.message ?: "Invite response failed")
        }

    /**
     * This is not wrapped in apiCall either; a not-ok response raises IllegalStateException
     * carrying the server error or the fallback text.
     */
    suspend fun listOpenGigs(): List<GigPayload> = apiClientFactory.gigApi().listOpen().let { response ->
        if (!response.ok) error(response.error ?: "Could not load gigs")
        response.gigs.orEmpty()
    }

    suspend fun listMyGigs(): List<GigPayload> = apiClientFactory.gigApi().listMine().let { response ->
        if (!response.ok) error(response.error ?: "Could not load your gigs")
        response.gigs.orEmpty()
    }

}
