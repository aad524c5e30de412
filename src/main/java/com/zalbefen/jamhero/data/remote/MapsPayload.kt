package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * These defaults hold only for Kotlin construction; Gson deserialization leaves missing numeric
 * fields at zero.
 */
data class MapsPayload(
    @SerializedName("api_key") val apiKey: String? = null,
    @SerializedName("map_id") val mapId: String? = null,
    @SerializedName("default_lat") val defaultLat: Double = 43.6532,
    @SerializedName("default_lng") val defaultLng: Double = -79.3832,
    @SerializedName("default_zoom") val defaultZoom: Int = 12,
    @SerializedName("discovery_radius_km") val discoveryRadiusKm: Double = 25.0,
)
