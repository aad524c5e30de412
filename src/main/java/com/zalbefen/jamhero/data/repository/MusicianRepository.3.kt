package com.zalbefen.jamhero.data.repository

import com.zalbefen.jamhero.data.remote.ActionRequest
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.LocationStatusPayload
import com.zalbefen.jamhero.data.remote.NearbyResponse
import com.zalbefen.jamhero.data.remote.SwipeQueueResponse
import com.zalbefen.jamhero.data.remote.SwipeResponse
import com.zalbefen.jamhero.data.remote.TermsPayload

class MusicianRepository(
    private val apiClientFactory: ApiClientFactory,
) {

    suspend fun goOnline(
        latitude: Double,
        longitude: Double,
        accuracyM: Double?,
        lookingNow: Boolean,
    ): LocationStatusPayload {
        // Each call asks the factory for the API anew rather than holding one instance.
        val res = apiClientFactory.musicianApi().goOnline(
            ActionRequest(
                action = "go_online",
                latitude = latitude,
                longitude = longitude,
                accuracyM = accuracyM,
                lookingNow = lookingNow,
            )
        )
        val status = res.locationStatus
        // An ok reply without a location status counts as failure too, so callers always get a
        // non-null status or an exception.
        if (!res.ok || status == null) throw IllegalStateException(res.error ?: "Could not go online")
        return status
    }

    suspend fun goOffline(): LocationStatusPayload {
        val res = apiClientFactory.musicianApi().goOffline()
        val status = res.locationStatus
        if (!res.ok || status == null) throw IllegalStateException(res.error ?: "Could not go offline")
        return status
    }

    suspend fun setLocationPrivacyMode(mode: String): LocationStatusPayload {
        val res = apiClientFactory.musicianApi().setLocationPrivacyMode(
            ActionRequest(action = "set_location_privacy_mode", locationPrivacyMode = mode)
        )
        val status = res.locationStatus
        if (!res.ok || status == null) throw IllegalStateException(res.error ?: "Could not save privacy mode")
        return status
    }

    suspend fun acceptTerms(): TermsPayload {
        val res = apiClientFactory.musicianApi().acceptTerms(
            ActionRequest(action = "accept_terms", termsAccepted = true)
        )
        val terms = res.terms
        // The terms payload must be present for acceptance to count as done.
        if (!res.ok || terms == null) throw IllegalStateException(res.error ?: "Could not accept User Agreement")
        return terms
    }

    suspend fun updateLocation(
        latitude: Double,
        longitude: Double,
        accuracyM: Double?,
        lookingNow: Boolean,
    ) = apiCall {
        // Coordinates are tagged with locationSource "local", which goOnline does not send.
        val res = apiClientFactory.musicianApi().updateLocation(
            ActionRequest(
                action = "update_location",
                latitude = latitude,
                longitude = longitude,
                accuracyM = accuracyM,
                locationSource = "local",
                lookingNow = lookingNow,
            )
        )
        // Throws IllegalStateException on a non-ok reply, preferring the server error, then its
        // message, then a fixed text; the result is Unit.
        check(res.ok) { res.error ?: res.message ?: "Location update failed" }
    }

    suspend fun nearby(
        latitude: Double,
        longitude: Double,
        radiusKm: Double? = null,
    ): NearbyResponse = apiCall {
        val res = apiClientFactory.musicianApi().nearby(
            ActionRequest(
                action = "nearby",
                latitude = latitude,
                longitude = longitude,
                radiusKm = radiusKm,
            )
        )
        check(res.ok) { res.error ?: "Could not load nearby musicians" }
        // Musicians are rewritten through resolveMusicianPayload before returning; a null list
        // stays null rather than becoming empty.
        res.copy(
            musicians = res.musicians?.map { musician -> resolveMusicianPayload(musician) }
        )
    }

    suspend fun swipeQueue(
        latitude: Double,
        longitude: Double,
        radiusKm: Double? = null,
    ): SwipeQueueResponse = apiCall {
        val res = apiClientFactory.musicianApi().swipeQueue(
            ActionRequest(
                action = "swipe_queue",
                latitude = latitude,
                longitude = longitude,
                radiusKm = radiusKm,
                limit = 20,
            )
        )
        check(res.ok) { res.error ?: "Could not load swipe queue" }
        // Queue entries go through resolveMusicianPayload the same way as nearby results; a null
        // queue passes through unchanged.
        res.copy(
            queue = res.queue?.map { musician -> resolveMusicianPayload(musician) }
        )
    }

    suspend fun swipe(
        targetUserId: Int,
        action: String,
    ): SwipeResponse {
        val res = apiClientFactory.musicianApi().swipe(
            ActionRequest(
                action = "swipe",
                targetUserId = targetUserId,
                swipeAction = action,
            )
        )
        // Unlike the other calls, neither ok nor error is checked here, so the caller must inspect
        // the returned response.
        return res
    }
}
