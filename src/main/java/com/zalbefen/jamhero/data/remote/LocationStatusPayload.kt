package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson uses; absent
 * JSON fields keep these defaults (false, null, privacy mode "standard").
 */
data class LocationStatusPayload(
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("looking_now") val lookingNow: Boolean = false,
    val visibility: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("privacy_mode") val privacyMode: String = "standard",
    @SerializedName("can_be_tracked") val canBeTracked: Boolean = false,
    @SerializedName("meeting_safety") val meetingSafety: MeetingSafetyPayload? = null,
)
