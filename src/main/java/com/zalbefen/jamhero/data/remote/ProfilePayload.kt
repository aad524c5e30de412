/*
 * Describes a user profile in JSON form, with Gson mapping snake_case keys such as hero_points and
 * is_discoverable onto camelCase properties.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so a payload can be built with only some fields
 * set; heroPoints is a Double, so fractional point values are kept.
 */
data class ProfilePayload(
    val nickname:            String? = null,
    val bio:                 String? = null,
    @SerializedName("preferred_genre")     val preferredGenre: String? = null,
    @SerializedName("primary_instrument")  val primaryInstrument: String? = null,
    @SerializedName("secondary_instrument") val secondaryInstrument: String? = null,
    @SerializedName("musicianship_level")  val musicianshipLevel: String? = null,
    @SerializedName("hero_points")         val heroPoints: Double? = null,
    @SerializedName("is_discoverable")     val isDiscoverable: Boolean? = null,
    @SerializedName("avatar_url")          val avatarUrl: String? = null,
)
