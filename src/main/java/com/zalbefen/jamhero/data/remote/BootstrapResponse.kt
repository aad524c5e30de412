/*
 * Models the JSON reply of a bootstrap request as Gson reads it: an ok flag, an error text and
 * optional blocks filled from matching keys.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class BootstrapResponse(
    val ok: Boolean,
    val user: ApiUser? = null,
    val profile: ProfilePayload? = null,
    val stats: Map<String, Any>? = null,
    val maps: MapsPayload? = null,
    val instruments: List<String>? = null,
    val genres: List<String>? = null,
    @SerializedName("musicianship_levels") val musicianshipLevels: List<String>? = null,
    val subscription: SubscriptionPayload? = null,
    @SerializedName("meeting_safety") val meetingSafety: MeetingSafetyPayload? = null,
    @SerializedName("location_status") val locationStatus: LocationStatusPayload? = null,
    val terms: TermsPayload? = null,
    val session: SessionPolicyPayload? = null,
    val error: String? = null
)
