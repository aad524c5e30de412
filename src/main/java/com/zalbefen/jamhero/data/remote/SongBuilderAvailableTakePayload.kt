/*
 * Describes a take offered to the song builder; recordingId is the only non-nullable field, and
 * snake_case JSON keys map through Gson annotations.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class SongBuilderAvailableTakePayload(
    @SerializedName("recording_id") val recordingId: Int,
    @SerializedName("take_label") val takeLabel: String? = null,
    @SerializedName("user_id") val userId: Int? = null,
    val nickname: String? = null,
    @SerializedName("instrument_label") val instrumentLabel: String? = null,
    @SerializedName("duration_ms") val durationMs: Int? = null,
)
