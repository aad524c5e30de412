/*
 * Screen state for matches, which starts out loading, with no error and an empty list.
 */
package com.zalbefen.jamhero.ui.matches

import com.zalbefen.jamhero.data.remote.MusicianPayload

data class MatchesUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val matches: List<MusicianPayload> = emptyList(),
)
