package com.zalbefen.jamhero.data.repository

import com.zalbefen.jamhero.data.remote.ActionRequest
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.ChatHistoryResponse
import com.zalbefen.jamhero.data.remote.ChatSendResponse
import com.zalbefen.jamhero.data.remote.DiscoverPreviewResponse
import com.zalbefen.jamhero.data.remote.FriendDetailResponse
import com.zalbefen.jamhero.data.remote.GenericResponse
import com.zalbefen.jamhero.data.remote.JamListResponse
import com.zalbefen.jamhero.data.remote.MusicianPayload
import com.zalbefen.jamhero.data.remote.UpgradeRequiredException

/**
 * Loads matches, friend details, discover previews, chat history, sends chat
 * messages, updates the profile and lists jams through the mobile API.
 */
class MusicianRepository(private val apiClientFactory: ApiClientFactory) {
    /**
     * matches, updateProfile and listJams are not wrapped in apiCall, so their failures reach the
     * caller without that handling.
     */
    suspend fun matches(): List<MusicianPayload> {
        val response = apiClientFactory.musicianApi().matches()
        if (!response.ok) throw IllegalStateException(response.error ?: "Could not load matches")
        // A missing matches list is read as no matches, not as an error.
        return (response.matches ?: emptyList()).map { resolveMusicianPayload(it) }
    }

    suspend fun loadFriend(friendUserId: Int): FriendDetailResponse = apiCall {
        val response = apiClientFactory.musicianApi().friend(
            ActionRequest(action = "friend", friendUserId = friendUserId),
        )
        // A successful reply without a friend is treated as a failure, so callers never receive a
        // null friend.
        if (!response.ok || response.friend == null) {
            throw IllegalStateException(response.error ?: "Could not load friend")
        }
        // The returned response is a copy whose avatar and media URLs have been resolved; the
        // other fields are passed through unchanged.
        response.copy(
            friend = response.friend.copy(
                avatarUrl = resolveAvatarUrl(response.friend.avatarUrl),
                media = resolveMediaPayloads(response.friend.media),
            ),
        )
    }

    suspend fun loadDiscoverPreview(targetUserId: Int): DiscoverPreviewResponse = apiCall {
        val response = apiClientFactory.musicianApi().discoverPreview(
            ActionRequest(action = "discover_preview", targetUserId = targetUserId),
        )
        if (!response.ok || response.profile == null) {
            throw IllegalStateException(response.error ?: "Could not load profile preview")
        }
        response.copy(
            profile = resolveMusicianPayload(response.profile),
            gallery = resolveMediaPayloads(response.gallery),
            audio = resolveMediaPayloads(response.audio),
        )
    }

    /**
     * sinceId 0 is the default used for a fresh load; a later call can pass the last message id
     * seen.
     */
    suspend fun chatHistory(friendUserId: Int, sinceId: Int = 0): ChatHistoryResponse = apiCall {
        val response = apiClientFactory.chatApi().history(
            ActionRequest(action = "history", friendUserId = friendUserId, sinceId = sinceId),
        )
        if (!response.ok) {
            // Only an explicit true from the server selects the upgrade path; a null flag falls
            // through to the generic failure like false.
            if (response.upgradeRequired == true) {
                throw UpgradeRequiredException(response.error ?: "Upgrade required", "friend_chat")
            }
            throw IllegalStateException(response.error ?: "Could not load chat")
        }
        response
    }

    suspend fun sendChatMessage(friendUserId: Int, body: String): ChatSendResponse = apiCall {
        val response = apiClientFactory.chatApi().send(
            ActionRequest(action = "send", friendUserId = friendUserId, body = body),
        )
        if (!response.ok) {
            if (response.upgradeRequired == true) {
                // The feature tag "friend_chat" is shared with chatHistory, so both failures lead
                // to the same upgrade prompt.
                throw UpgradeRequiredException(response.error ?: "Daily chat limit reached", "friend_chat")
            }
            throw IllegalStateException(response.error ?: "Send failed")
        }
        response
    }

    suspend fun updateProfile(
        nickname: String?,
        bio: String?,
        preferredGenre: String?,
        primaryInstrument: String?,
        secondaryInstrument: String?,
        musicianshipLevel: String?,
        isDiscoverable: Boolean,
    ): GenericResponse {
        val response = apiClientFactory.musicianApi().updateProfile(
            ActionRequest(
                action = "update_profile",
                nickname = nickname,
                bio = bio,
                preferredGenre = preferredGenre,
                primaryInstrument = primaryInstrument,
                secondaryInstrument = secondaryInstrument,
                musicianshipLevel = musicianshipLevel,
                isDiscoverable = isDiscoverable,
            ),
        )
        if (!response.ok) {
            // The server may put its reason in either error or message, so both are tried before
            // the fixed text.
            throw IllegalStateException(response.error ?: response.message ?: "Profile update failed")
        }
        return response
    }

    suspend fun listJams(): JamListResponse {
        val response = apiClientFactory.jamApi().list()
        if (!response.ok) throw IllegalStateException(response.error ?: "Could not load jams")
        return response
    }

}
