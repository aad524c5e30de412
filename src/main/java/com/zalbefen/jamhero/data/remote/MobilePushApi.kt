/*
 * Registers with the push endpoint by POSTing an ActionRequest and decoding a GenericResponse.
 */
package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface MobilePushApi {
    @POST("api/mobile/push.php")
    suspend fun register(@Body body: ActionRequest): GenericResponse
}
