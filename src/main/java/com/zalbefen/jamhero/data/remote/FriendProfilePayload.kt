/*
 * Gson maps a friend's profile JSON onto this payload, with @SerializedName translating each
 * snake_case key; nickname, bio and media need no mapping. Secondary instrument, bio, avatar,
 * location and media may be absent and default to null, while hero points arrive as a Double.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class FriendProfilePayload(
    @SerializedName("user_id")             val userId: Int,
    val nickname: String,
    @SerializedName("preferred_genre")     val preferredGenre: String,
    @SerializedName("primary_instrument")  val primaryInstrument: String,
    @SerializedName("secondary_instrument")val secondaryInstrument: String? = null,
    @SerializedName("musicianship_level")  val musicianshipLevel: String,
    @SerializedName("hero_points")         val heroPoints: Double,
    val bio: String? = null,
    @SerializedName("avatar_url")          val avatarUrl: String? = null,
    val location: LocationPayload? = null,
    val media: List<MediaPayload>? = null
)
