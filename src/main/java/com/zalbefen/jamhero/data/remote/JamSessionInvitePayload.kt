/*
 * Holds one session invite as read from JSON: invite id, invited user id, and optional nickname,
 * instrument and status.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class JamSessionInvitePayload(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    val nickname: String? = null,
    @SerializedName("primary_instrument") val primaryInstrument: String? = null,
    val status: String? = null
)
