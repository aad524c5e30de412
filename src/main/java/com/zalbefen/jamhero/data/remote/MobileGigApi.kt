package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Gig board calls; the two list calls need no arguments, so their bodies have defaults.
 */
interface MobileGigApi {
    @POST("api/mobile/gig.php")
    suspend fun listOpen(@Body body: ActionRequest = ActionRequest("list_open")): GigListResponse

    @POST("api/mobile/gig.php")
    suspend fun listMine(@Body body: ActionRequest = ActionRequest("list_mine")): GigListResponse

    @POST("api/mobile/gig.php")
    suspend fun create(@Body body: ActionRequest): GenericResponse

    @POST("api/mobile/gig.php")
    suspend fun apply(@Body body: ActionRequest): GenericResponse
}
