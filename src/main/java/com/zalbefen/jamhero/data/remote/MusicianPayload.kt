/*
 * Describes one musician from the server, with Gson mapping snake_case keys. Fields without
 * defaults must be given when built in Kotlin, while secondary instrument, bio, avatar and
 * location may be absent.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class MusicianPayload(
    @SerializedName("user_id") val userId: Int,
    val nickname: String,
    @SerializedName("preferred_genre") val preferredGenre: String,
    @SerializedName("primary_instrument") val primaryInstrument: String,
    @SerializedName("secondary_instrument") val secondaryInstrument: String? = null,
    @SerializedName("musicianship_level") val musicianshipLevel: String,
    @SerializedName("hero_points") val heroPoints: Double,
    val bio: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val location: LocationPayload? = null
)
