package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * A null gigs list can come with error or message when ok is false; upgradeRequired marks a Pro
 * refusal.
 */
data class GigListResponse(
    val ok: Boolean,
    val gigs: List<GigPayload>? = null,
    val error: String? = null,
    val message: String? = null,
    @SerializedName("upgrade_required") val upgradeRequired: Boolean? = null,
)
