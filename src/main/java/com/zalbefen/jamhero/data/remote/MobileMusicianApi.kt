package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Profile, location, discovery and friends calls share musician.php; the action picks the work.
 */
interface MobileMusicianApi {
    @POST("api/mobile/musician.php")
    suspend fun bootstrap(@Body body: ActionRequest = ActionRequest("bootstrap")): BootstrapResponse

    @POST("api/mobile/musician.php")
    suspend fun dismissMeetingSafety(
        @Body body: ActionRequest = ActionRequest("dismiss_meeting_safety"),
    ): MeetingSafetyDismissResponse

    @POST("api/mobile/musician.php")
    suspend fun goOnline(@Body body: ActionRequest): LocationStatusResponse

    @POST("api/mobile/musician.php")
    suspend fun goOffline(@Body body: ActionRequest = ActionRequest("go_offline")): LocationStatusResponse

    @POST("api/mobile/musician.php")
    suspend fun setLocationPrivacyMode(@Body body: ActionRequest): LocationStatusResponse

    @POST("api/mobile/musician.php")
    suspend fun acceptTerms(@Body body: ActionRequest): TermsAcceptResponse

    @POST("api/mobile/musician.php")
    suspend fun updateLocation(@Body body: ActionRequest): GenericResponse

    @POST("api/mobile/musician.php")
    suspend fun nearby(@Body body: ActionRequest): NearbyResponse

    @POST("api/mobile/musician.php")
    suspend fun swipeQueue(@Body body: ActionRequest): SwipeQueueResponse

    @POST("api/mobile/musician.php")
    suspend fun swipe(@Body body: ActionRequest): SwipeResponse

    @POST("api/mobile/musician.php")
    suspend fun matches(@Body body: ActionRequest = ActionRequest("matches")): MatchesResponse

    @POST("api/mobile/musician.php")
    suspend fun friend(@Body body: ActionRequest): FriendDetailResponse

    @POST("api/mobile/musician.php")
    suspend fun discoverPreview(@Body body: ActionRequest): DiscoverPreviewResponse

    @POST("api/mobile/musician.php")
    suspend fun updateProfile(@Body body: ActionRequest): GenericResponse
}
