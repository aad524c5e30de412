/*
 * Holds one pending jam invite decoded from JSON by Gson.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The integer id is required, and scheduledAt stays the raw server string with no date parsing.
 */
data class JamInvitePayload(
    val id: Int,
    val title: String?                     = null,
    @SerializedName("scheduled_at")
    val scheduledAt: String?               = null,
    val genre: String?                     = null,
    @SerializedName("conductor_nickname")
    val conductorNickname: String?         = null,
    val status: String?                    = null
)
