/*
 * Groups Retrofit calls that all POST an ActionRequest to one jam endpoint. Since path and method
 * never change, the body alone must select the server action. The caller picks the response type
 * by choosing the method, so a body meant for one call sent through another is decoded as the
 * wrong type.
 */
package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface MobileJamApi {
    /**
     * Defaults to ActionRequest("list"), so callers may omit the body.
     */
    @POST("api/mobile/jam.php")
    suspend fun list(@Body body: ActionRequest = ActionRequest("list")): JamListResponse

    @POST("api/mobile/jam.php")
    suspend fun create(@Body body: ActionRequest): GenericResponse

    @POST("api/mobile/jam.php")
    suspend fun joinOpenMic(@Body body: ActionRequest): GenericResponse

    @POST("api/mobile/jam.php")
    suspend fun jamArchive(@Body body: ActionRequest): JamArchiveResponse

    @POST("api/mobile/jam.php")
    suspend fun songBuilder(@Body body: ActionRequest): SongBuilderResponse

    @POST("api/mobile/jam.php")
    suspend fun jamRoomState(@Body body: ActionRequest): JamRoomStateResponse

    @POST("api/mobile/jam.php")
    suspend fun jamAction(@Body body: ActionRequest): JamRoomStateResponse

    @POST("api/mobile/jam.php")
    suspend fun sessionInvites(@Body body: ActionRequest): SessionInvitesResponse

    @POST("api/mobile/jam.php")
    suspend fun invitableFriends(@Body body: ActionRequest): InvitableFriendsResponse

    @POST("api/mobile/jam.php")
    suspend fun inviteToJam(@Body body: ActionRequest): GenericResponse

    @POST("api/mobile/jam.php")
    suspend fun respondInvite(@Body body: ActionRequest): GenericResponse
}
