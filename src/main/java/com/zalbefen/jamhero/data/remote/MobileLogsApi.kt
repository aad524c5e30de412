/*
 * Sends client log data in a ClientLogsRequest POST and decodes a GenericResponse.
 */
package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface MobileLogsApi {
    @POST("api/mobile/logs.php")
    suspend fun submit(@Body body: ClientLogsRequest): GenericResponse
}
