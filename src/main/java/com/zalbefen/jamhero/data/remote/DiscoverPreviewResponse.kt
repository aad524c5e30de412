/*
 * Holds the reply to a musician preview request, with snake_case JSON keys mapped to camelCase
 * properties.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field except ok defaults to null, so absent keys stay null.
 */
data class DiscoverPreviewResponse(
    val ok: Boolean,
    val profile: MusicianPayload? = null,
    val unlocked: Boolean? = null,
    @SerializedName("photo_count")
    val photoCount: Int? = null,
    @SerializedName("audio_count")
    val audioCount: Int? = null,
    val gallery: List<MediaPayload>? = null,
    val audio: List<MediaPayload>? = null,
    @SerializedName("discovery_zones")
    val discoveryZones: List<DiscoveryZonePayload>? = null,
    val error: String? = null
)
