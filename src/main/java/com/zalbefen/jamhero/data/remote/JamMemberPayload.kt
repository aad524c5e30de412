/*
 * Describes one jam member as Gson decodes it: a user id, optional instrument, genre and level
 * fields, and an assigned role and client platform.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Without a no-argument constructor, Gson skips Kotlin defaults, so a missing user_id decodes as 0
 * rather than failing, and missing strings decode as null.
 */
data class JamMemberPayload(
    @SerializedName("user_id")
    val userId: Int,
    val nickname: String?                          = null,
    @SerializedName("primary_instrument")
    val primaryInstrument: String?                 = null,
    @SerializedName("secondary_instrument")
    val secondaryInstrument: String?               = null,
    @SerializedName("preferred_genre")
    val preferredGenre: String?                    = null,
    @SerializedName("musicianship_level")
    val musicianshipLevel: String?                 = null,
    @SerializedName("role_assigned")
    val roleAssigned: String?                      = null,
    @SerializedName("client_platform")
    val clientPlatform: String?                    = null
)
