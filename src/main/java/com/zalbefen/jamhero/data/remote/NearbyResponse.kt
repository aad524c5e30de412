/*
 * Reply listing musicians as MusicianPayload items, with an optional count and error text.
 */
package com.zalbefen.jamhero.data.remote

data class NearbyResponse(
    val ok: Boolean,
    val musicians: List<MusicianPayload>? = null,
    val count: Int? = null,
    val error: String? = null
)
