/*
 * Matches reply: an ok flag with a list of musicians or an error.
 */
package com.zalbefen.jamhero.data.remote

data class MatchesResponse(
    val ok: Boolean,
    val matches: List<MusicianPayload>? = null,
    val error: String? = null,
)
