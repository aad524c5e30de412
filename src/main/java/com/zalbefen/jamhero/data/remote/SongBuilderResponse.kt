/*
 * Carries a song builder reply decoded by Gson: a success flag plus whichever plan, member,
 * session, role and take data the reply includes.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only ok has no default, so every other field is null when the reply leaves it out.
 */
data class SongBuilderResponse(
    val ok: Boolean,
    val plan: SongBuilderPlanPayload? = null,
    val members: List<JamMemberPayload>? = null,
    val session: JamRoomPayload? = null,
    @SerializedName("is_conductor") val isConductor: Boolean? = null,
    @SerializedName("has_plan") val hasPlan: Boolean? = null,
    @SerializedName("ai_available") val aiAvailable: Boolean? = null,
    @SerializedName("available_takes") val availableTakes: List<SongBuilderAvailableTakePayload>? = null,
    val source: String? = null,
    val error: String? = null,
    val message: String? = null,
)
