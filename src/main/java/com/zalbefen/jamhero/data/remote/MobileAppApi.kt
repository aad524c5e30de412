/*
 * Declares a Retrofit call that POSTs an ActionRequest to the app endpoint and decodes an
 * AppReleaseResponse.
 */
package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface MobileAppApi {
    @POST("api/mobile/app.php")
    suspend fun checkUpdate(@Body body: ActionRequest): AppReleaseResponse
}
