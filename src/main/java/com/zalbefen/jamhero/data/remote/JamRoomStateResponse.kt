/*
 * Holds a JSON reply describing a jam room: an ok flag plus optional room, members, tracks,
 * server-side tracks, track-repair details, error and message text, and a download URL. Gson maps
 * the snake_case keys through SerializedName.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field except ok is nullable, so callers must null-check whatever the reply omits.
 */
data class JamRoomStateResponse(
    val ok: Boolean,
    val room: JamRoomPayload? = null,
    val members: List<JamMemberPayload>? = null,
    val tracks: List<JamTrackPayload>? = null,
    @SerializedName("server_tracks") val serverTracks: List<JamTrackPayload>? = null,
    @SerializedName("track_repair") val trackRepair: JamTrackRepairPayload? = null,
    @SerializedName("track_repair_message") val trackRepairMessage: String? = null,
    val error: String? = null,
    val message: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null
)
