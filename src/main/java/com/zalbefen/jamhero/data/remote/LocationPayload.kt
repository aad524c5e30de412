/*
 * Holds a location and presence entry as Gson reads it, with coordinates, distance and visibility
 * left null when their keys are absent.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the three Boolean flags read as false when their keys are
 * missing, while approximate stays nullable.
 */
data class LocationPayload(
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("distance_km") val distanceKm: Double? = null,
    val visibility: String? = null,
    @SerializedName("looking_now") val lookingNow: Boolean = false,
    @SerializedName("is_friend") val isFriend: Boolean = false,
    @SerializedName("is_online") val isOnline: Boolean = false,
    val approximate: Boolean? = null,
    @SerializedName("directions_url") val directionsUrl: String? = null
)
