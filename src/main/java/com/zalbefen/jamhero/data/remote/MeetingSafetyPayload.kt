/*
 * Holds the meeting-safety notice: a show flag, a version, a terms link and bullet lines, mapped
 * from snake_case JSON keys by Gson.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class MeetingSafetyPayload(
    @SerializedName("show_warning") val showWarning: Boolean = false,
    val version: String? = null,
    @SerializedName("terms_url") val termsUrl: String? = null,
    val bullets: List<String>? = null,
)
