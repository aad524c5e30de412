package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson uses; missing
 * keys keep these defaults.
 */
data class MapsPayload(
    @SerializedName("api_key") val apiKey: String? = null,
    @SerializedName("map_id") val mapId: String? = null,
    @SerializedName("default_lat") val defaultLat: Double = 43.6532,
    @SerializedName("default_lng") val defaultLng: Double = -79.3832,
    @SerializedName("default_zoom") val defaultZoom: Int = 12,
    @SerializedName("discovery_radius_km") val discoveryRadiusKm: Double = 25.0,
)
