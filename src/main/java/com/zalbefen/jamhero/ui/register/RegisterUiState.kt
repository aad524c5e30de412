package com.zalbefen.jamhero.ui.register

import com.zalbefen.jamhero.data.MusicianOptions

/**
 * The instrument starts on the dropdown's placeholder, which register() rejects, so the user must
 * pick one; the genre starts on the catch-all default.
 */
data class RegisterUiState(
    val firstName: String = "",
    val lastName: String = "",
    val nickname: String = "",
    val username: String = "",
    val email: String = "",
    val password: String = "",
    val primaryInstrument: String = MusicianOptions.CHOOSE_INSTRUMENT,
    val preferredGenre: String = MusicianOptions.DEFAULT_GENRE,
    val acceptTerms: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
)
