/*
 * Describes one recorded take offered for a song section, keyed by its recording id and tagged
 * with player, instrument and length.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class SongBuilderSectionTakePayload(
    @SerializedName("recording_id") val recordingId: Int,
    @SerializedName("take_label") val takeLabel: String? = null,
    @SerializedName("user_id") val userId: Int? = null,
    val nickname: String? = null,
    @SerializedName("instrument_label") val instrumentLabel: String? = null,
    @SerializedName("duration_ms") val durationMs: Int? = null,
)
