/*
 * Swipe result: an ok flag, a matched flag defaulting to false, and optional error.
 */
package com.zalbefen.jamhero.data.remote

data class SwipeResponse(
    val ok: Boolean,
    val matched: Boolean = false,
    val error: String? = null
)
