package com.zalbefen.jamhero.data.repository

import com.zalbefen.jamhero.data.remote.ActionRequest
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.GenericResponse
import com.zalbefen.jamhero.data.remote.JamArchiveResponse
import com.zalbefen.jamhero.data.remote.JamRoomStateResponse
import com.zalbefen.jamhero.data.remote.MediaPayload
import com.zalbefen.jamhero.data.remote.MusicianPayload
import com.zalbefen.jamhero.data.remote.ProfilePayload
import com.zalbefen.jamhero.data.remote.SongBuilderResponse

class MusicianRepository(
    private val settingsRepository: SettingsRepository,
    private val apiClientFactory: ApiClientFactory
) {
    /**
     * Runs inside apiCall, and guardResponse checks the reply before it is returned.
     */
    suspend fun createGig(
        title: String?,
        instrumentNeeded: String?,
        payAmount: Double,
        gigDatetime: String?,
        locationName: String?,
        description: String?,
        minHeroPoints: Double,
    ): GenericResponse = apiCall {
        val api = apiClientFactory.gigApi()
        api.create(ActionRequest(
            action = "create",
            gigTitle = title,
            gigLocation = locationName,
            gigDescription = description,
            payAmount = payAmount,
            instrumentNeeded = instrumentNeeded,
            gigDatetime = gigDatetime,
            minHeroPoints = minHeroPoints,
        )).also { guardResponse(it) }
    }

    suspend fun applyToGig(gigId: Int, message: String?): GenericResponse = apiCall {
        val api = apiClientFactory.gigApi()
        api.apply(ActionRequest(action = "apply", gigId = gigId, applyMessage = message)).also { guardResponse(it) }
    }

    /**
     * Reads the stored id synchronously, so it reflects whatever the settings hold at call time.
     */
    fun currentUserId(): Int = settingsRepository.userIdSync

    /** Resolves a media path or URL from the API against the configured server URL. */
    fun resolveMediaUrl(pathOrUrl: String): String =
        com.zalbefen.jamhero.jam.audio.resolveMediaUrl(
            serverUrl = settingsRepository.serverUrlSync,
            pathOrUrl = pathOrUrl,
        )

    /**
     * A null avatar stays null instead of being resolved into a bare server URL.
     */
    private fun resolveAvatarUrl(url: String?): String? =
        url?.let { resolveMediaUrl(it) }

    /**
     * Null stays null, and items with a null url keep it; every other url is resolved against the
     * server URL, with the rest of each item unchanged by copy.
     */
    private fun resolveMediaPayloads(items: List<MediaPayload>?): List<MediaPayload>? =
        items?.map { item ->
            item.copy(url = item.url?.let { resolveMediaUrl(it) })
        }

    private fun resolveProfilePayload(profile: ProfilePayload?): ProfilePayload? =
        profile?.copy(avatarUrl = resolveAvatarUrl(profile.avatarUrl))

    private fun resolveMusicianPayload(m: MusicianPayload): MusicianPayload =
        m.copy(avatarUrl = resolveAvatarUrl(m.avatarUrl))

    // ── Live jam room ────────────────────────────────────────────────────────────

    fun authTokenSync(): String = settingsRepository.tokenSync

    /**
     * Throws unless the response is ok and carries a room, so callers can rely on room being
     * non-null. The message falls back from error to message to a fixed text.
     */
    suspend fun jamRoomState(sessionId: Int): JamRoomStateResponse =
        apiClientFactory.jamApi().jamRoomState(
            ActionRequest(action = "room_state", sessionId = sessionId, platform = "android"),
        ).let { response ->
            if (response.ok && response.room != null) response
            else throw IllegalStateException(response.error ?: response.message ?: "Could not load jam room")
        }

    /**
     * Unlike jamRoomState, only ok is checked here; an ok response with empty archive fields is
     * returned as is.
     */
    suspend fun jamSessionArchive(sessionId: Int): JamArchiveResponse =
        apiClientFactory.jamApi().jamArchive(
            ActionRequest(action = "session_archive", sessionId = sessionId, platform = "android"),
        ).let { response ->
            if (response.ok) response
            else throw IllegalStateException(response.error ?: response.message ?: "Could not load soundbooth")
        }

    /**
     * The three Song Builder calls share one endpoint and differ only by action; each throws
     * IllegalStateException when ok is false.
     */
    suspend fun jamSongBuilderGet(sessionId: Int): SongBuilderResponse =
        apiClientFactory.jamApi().songBuilder(
            ActionRequest(action = "song_builder_get", sessionId = sessionId, platform = "android"),
        ).let { response ->
            if (response.ok) response
            else throw IllegalStateException(response.error ?: response.message ?: "Could not load Song Builder")
        }

    /**
     * The idea prompt is cut to its first 200 characters before sending, so longer input is
     * silently truncated rather than rejected. A 250-character prompt sends only characters 1 to
     * 200; null sends no prompt.
     */
    suspend fun jamSongBuilderGenerate(sessionId: Int, ideaPrompt: String? = null): SongBuilderResponse =
        apiClientFactory.jamApi().songBuilder(
            ActionRequest(
                action = "song_builder_generate",
                sessionId = sessionId,
                platform = "android",
                ideaPrompt = ideaPrompt?.take(200),
            ),
        ).let { response ->
            if (response.ok) response
            else throw IllegalStateException(response.error ?: response.message ?: "Generate failed")
        }

    suspend fun jamSongBuilderApply(sessionId: Int): SongBuilderResponse =
        apiClientFactory.jamApi().songBuilder(
            ActionRequest(action = "song_builder_apply", sessionId = sessionId, platform = "android"),
        ).let { response ->
            if (response.ok) response
            else throw IllegalStateException(response.error ?: response.message ?: "Apply failed")
        }

}
