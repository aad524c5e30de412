/*
 * Response holding an ok flag with an optional musician queue or error text.
 */
package com.zalbefen.jamhero.data.remote

data class SwipeQueueResponse(
    val ok: Boolean,
    val queue: List<MusicianPayload>? = null,
    val error: String? = null
)
