/*
 * Declares Retrofit auth calls, each a suspending POST to its own script; login and register send
 * bodies, while logout posts without one.
 */
package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface MobileAuthApi {
    @POST("api/mobile/login.php")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @POST("api/mobile/logout.php")
    suspend fun logout(): GenericResponse

    @POST("api/mobile/register.php")
    suspend fun register(@Body body: RegisterRequest): RegisterResponse
}
