/*
 * Keeps the registration form as one immutable state value, lets the screen change it one field at
 * a time, and sends it to the musician repository. Each setter swaps in a copy with one field
 * changed. register checks a snapshot locally, then calls the repository in the view model's
 * scope, raising the submitting flag around the call and showing failures as the error message.
 */
package com.zalbefen.jamhero.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.MusicianOptions
import com.zalbefen.jamhero.data.repository.MusicianRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws if the Application is not JamHeroApp, so creating this view model fails
     * outside that app class.
     */
    private val repo: MusicianRepository = (app as JamHeroApp).musicianRepository

    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    /**
     * update applies the copy to whatever state is current at that moment, so a change to another
     * field made at the same time is kept.
     */
    fun setFirstName(v: String) = _uiState.update { it.copy(firstName = v) }
    fun setLastName(v: String) = _uiState.update { it.copy(lastName = v) }
    fun setNickname(v: String) = _uiState.update { it.copy(nickname = v) }
    fun setUsername(v: String) = _uiState.update { it.copy(username = v) }
    fun setEmail(v: String) = _uiState.update { it.copy(email = v) }
    fun setPassword(v: String) = _uiState.update { it.copy(password = v) }
    fun setPrimaryInstrument(v: String) = _uiState.update { it.copy(primaryInstrument = v) }
    fun setPreferredGenre(v: String) = _uiState.update { it.copy(preferredGenre = v) }
    fun setAcceptTerms(v: Boolean) = _uiState.update { it.copy(acceptTerms = v) }

    fun register(onSuccess: () -> Unit) {
        // Only this snapshot is sent, so edits made after this point, including during submission,
        // are ignored.
        val s = _uiState.value
        if (!s.acceptTerms) {
            _uiState.update { it.copy(errorMessage = "Accept the User Agreement to continue.") }
            return
        }
        if (!MusicianOptions.isInstrumentSelected(s.primaryInstrument)) {
            _uiState.update { it.copy(errorMessage = "Please choose an instrument.") }
            return
        }

        // Validation failures return before this, so they never set isSubmitting, and an old error
        // message is cleared only when a real submission starts.
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            repo.register(
                username = s.username,
                email = s.email,
                password = s.password,
                firstName = s.firstName,
                lastName = s.lastName,
                nickname = s.nickname,
                primaryInstrument = s.primaryInstrument,
                preferredGenre = s.preferredGenre,
            ).fold(
                onSuccess = { onSuccess() },
                onFailure = { err ->
                    _uiState.update { it.copy(errorMessage = err.message) }
                },
            )
            // This runs after either branch of fold, so the flag clears on failure too, and on
            // success only after onSuccess has already run.
            _uiState.update { it.copy(isSubmitting = false) }
        }
    }
}
