/*
 * Shared reply for many calls: apart from ok every field is nullable, so callers check which of
 * error, message, upgradeRequired, feature, sessionId, invitesSent or inserted arrived.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class GenericResponse(
    val ok: Boolean,
    val error: String? = null,
    val message: String? = null,
    @SerializedName("upgrade_required") val upgradeRequired: Boolean? = null,
    val feature: String? = null,
    @SerializedName("session_id") val sessionId: Int? = null,
    @SerializedName("invites_sent") val invitesSent: Int? = null,
    val inserted: Int? = null
)
