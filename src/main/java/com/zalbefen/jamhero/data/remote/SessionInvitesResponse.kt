/*
 * Wraps session invites with an ok flag and optional error text.
 */
package com.zalbefen.jamhero.data.remote

data class SessionInvitesResponse(
    val ok: Boolean,
    val invites: List<JamSessionInvitePayload>? = null,
    val error: String? = null,
)
