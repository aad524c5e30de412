/*
 * Describes a song builder member's role; every field is nullable, sections is a string-to-string
 * map, and Gson maps snake_case keys.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class SongBuilderMemberRolePayload(
    @SerializedName("user_id") val userId: Int? = null,
    val nickname: String? = null,
    val instrument: String? = null,
    @SerializedName("musicianship_level") val musicianshipLevel: String? = null,
    val overview: String? = null,
    val sections: Map<String, String>? = null,
)
