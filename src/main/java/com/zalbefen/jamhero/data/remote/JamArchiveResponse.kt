/*
 * Models one JSON reply: an ok flag beside optional session, member and track lists, track repair
 * and export results, a single track, and error text.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps snake_case keys; any absent key leaves its field null, and an absent ok
 * decodes as false.
 */
data class JamArchiveResponse(
    val ok: Boolean,
    val session: JamRoomPayload?      = null,
    val members: List<JamMemberPayload>? = null,
    val tracks: List<JamTrackPayload>?   = null,
    @SerializedName("server_tracks")
    val serverTracks: List<JamTrackPayload>? = null,
    @SerializedName("track_repair")
    val trackRepair: JamTrackRepairPayload? = null,
    @SerializedName("track_repair_message")
    val trackRepairMessage: String? = null,
    @SerializedName("export_ready")
    val exportReady: Boolean?         = null,
    @SerializedName("download_url")
    val downloadUrl: String?          = null,
    val track: JamTrackPayload?       = null,
    val error: String?                = null,
    val message: String?              = null
)
