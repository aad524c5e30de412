package com.zalbefen.jamhero.data.remote

/**
 * A null gigs list can come with error or message when ok is false.
 */
data class GigListResponse(
    val ok: Boolean,
    val gigs: List<GigPayload>? = null,
    val error: String? = null,
    val message: String? = null
)
