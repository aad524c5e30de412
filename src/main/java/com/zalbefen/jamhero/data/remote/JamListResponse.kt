/*
 * Carries a list reply with sessions, pending invites and open-mic sessions, each null when its
 * key is absent.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Open-mic sessions reuse the session payload type, so both lists decode the same way.
 */
data class JamListResponse(
    val ok: Boolean,
    val sessions: List<JamSessionPayload>?          = null,
    @SerializedName("pending_invites")
    val pendingInvites: List<JamInvitePayload>?     = null,
    @SerializedName("open_mic_sessions")
    val openMicSessions: List<JamSessionPayload>?   = null,
    val error: String?                              = null,
    val message: String?                            = null
)
