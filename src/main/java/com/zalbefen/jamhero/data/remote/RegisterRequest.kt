/*
 * Carries registration fields serialized to JSON, with Gson writing firstName, deviceName and the
 * other camelCase properties under snake_case keys.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Seven fields must be given; preferredGenre, deviceName and acceptTerms fall back to Any, Android
 * and false when the caller omits them.
 */
data class RegisterRequest(
    val username:             String,
    val email:                String,
    val password:             String,
    @SerializedName("first_name")          val firstName: String,
    @SerializedName("last_name")           val lastName: String,
    val nickname:             String,
    @SerializedName("primary_instrument")  val primaryInstrument: String,
    @SerializedName("preferred_genre")     val preferredGenre: String = "Any",
    @SerializedName("device_name")         val deviceName: String = "Android",
    @SerializedName("accept_terms")        val acceptTerms: Boolean = false,
)
