package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Gson builds objects without calling the constructor, so these Kotlin defaults apply only when
 * constructed in code; absent JSON fields become false or null.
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
