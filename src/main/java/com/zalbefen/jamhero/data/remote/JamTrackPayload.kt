/*
 * Holds one jam track as Gson reads it from JSON: SerializedName maps the snake_case keys to
 * camelCase properties, and every field except id and userId is nullable, so an absent or null key
 * leaves that property null.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Durations, trims and the sync offset arrive as whole-millisecond Ints and mixGainDb as a Float;
 * status, trackKind and uploadedAt stay raw strings, with no parsing here.
 */
data class JamTrackPayload(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    val nickname: String? = null,
    @SerializedName("instrument_label") val instrumentLabel: String? = null,
    @SerializedName("take_label") val takeLabel: String? = null,
    @SerializedName("duration_ms") val durationMs: Int? = null,
    @SerializedName("trim_start_ms") val trimStartMs: Int? = null,
    @SerializedName("trim_end_ms") val trimEndMs: Int? = null,
    @SerializedName("sync_offset_ms") val syncOffsetMs: Int? = null,
    val status: String? = null,
    val url: String? = null,
    @SerializedName("uploaded_at") val uploadedAt: String? = null,
    @SerializedName("track_kind") val trackKind: String? = null,
    @SerializedName("status_only") val statusOnly: Boolean? = null,
    @SerializedName("mix_gain_db") val mixGainDb: Float? = null,
    @SerializedName("mix_muted") val mixMuted: Boolean? = null,
    @SerializedName("mix_solo") val mixSolo: Boolean? = null
)
