/*
 * Loads the user's matches from the repository when asked and publishes each change through a
 * read-only state flow that the matches screen observes. Every load call launches its own
 * coroutine in viewModelScope, so repeated calls can run at the same time.
 */
package com.zalbefen.jamhero.ui.matches

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.repository.MusicianRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MatchesViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast needs the Application to be a JamHeroApp; any other Application throws
     * ClassCastException when the view model is created.
     */
    private val repo: MusicianRepository = (app as JamHeroApp).musicianRepository

    private val _uiState = MutableStateFlow(MatchesUiState())
    val uiState: StateFlow<MatchesUiState> = _uiState.asStateFlow()

    /**
     * Nothing is fetched until this is called, so the state stays at its initial isLoading true
     * until then.
     */
    fun load() {
        viewModelScope.launch {
            // Clears a previous error and shows loading again on every retry; earlier matches stay
            // in state meanwhile.
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val list = repo.matches()
                _uiState.update { it.copy(isLoading = false, matches = list) }
            } catch (e: Exception) {
                // On failure the last matches are kept.
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "Could not load friends") }
            }
        }
    }
}
