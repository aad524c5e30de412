package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Pro status, the trial and Google Play purchase verification.
 */
interface MobileSubscriptionApi {
    @POST("api/mobile/subscription.php")
    suspend fun status(@Body body: ActionRequest = ActionRequest("status")): SubscriptionResponse

    @POST("api/mobile/subscription.php")
    suspend fun startTrial(@Body body: ActionRequest = ActionRequest("start_trial")): SubscriptionResponse

    @POST("api/mobile/subscription.php")
    suspend fun verifyGooglePlay(@Body body: ActionRequest): SubscriptionResponse
}
