/*
 * Backs the song-builder screen for one jam session: it loads that session's plan, members and
 * available takes from the app's musician repository and exposes them as a single immutable state
 * flow. Each user action launches a coroutine in the view-model scope, raises a loading or busy
 * flag, clears the old error, calls one repository method and merges the response into the state.
 * Where a response field is null, the action methods mostly keep the value already held. Any
 * failure only drops the flag and stores the exception message. Text drafts are edited locally and
 * sent only by generate or saveRecipe.
 */
package com.zalbefen.jamhero.ui.jams

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The session id is fixed for the object's lifetime and is passed to every repository call, so a
 * different session needs a new instance from provideFactory.
 */
class SongBuilderViewModel(
    app: Application,
    private val sessionId: Int,
) : AndroidViewModel(app) {
    /**
     * The cast assumes the Application is a JamHeroApp; any other Application class makes
     * construction throw ClassCastException.
     */
    private val repo = (app as JamHeroApp).musicianRepository

    private val _uiState = MutableStateFlow(SongBuilderUiState())
    val uiState: StateFlow<SongBuilderUiState> = _uiState.asStateFlow()

    init {
        // Loading starts as soon as the object is built, so the first collector sees a loading
        // state rather than waiting for an explicit call.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Refresh uses isLoading, while the actions below use busy, so the screen can tell a
            // full reload from an action in progress.
            _uiState.update { it.copy(isLoading = true, error = null) }
            runCatching { repo.jamSongBuilderGet(sessionId) }
                .onSuccess { r ->
                    _uiState.update {
                        // Unlike the actions, refresh turns null members or takes into empty lists
                        // instead of keeping old ones. It also overwrites recipePatternDraft with
                        // the server's pattern, discarding unsaved edits.
                        it.copy(
                            isLoading = false,
                            session = r.session,
                            plan = r.plan,
                            members = r.members ?: emptyList(),
                            availableTakes = r.availableTakes ?: emptyList(),
                            isConductor = r.isConductor == true,
                            aiAvailable = r.aiAvailable == true,
                            recipePatternDraft = r.plan?.recipePattern ?: "",
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    fun setIdeaPrompt(value: String) {
        // Input longer than 200 characters is cut, not rejected, so the stored prompt can differ
        // from what was typed.
        _uiState.update { it.copy(ideaPrompt = value.take(200)) }
    }

    fun generate() {
        viewModelScope.launch {
            // A prompt that is empty after trimming, such as three spaces, is sent as null rather
            // than as an empty string.
            val idea = _uiState.value.ideaPrompt.trim().takeIf { it.isNotEmpty() }
            _uiState.update { it.copy(busy = true, error = null, message = null) }
            runCatching { repo.jamSongBuilderGenerate(sessionId, idea) }
                .onSuccess { r ->
                    _uiState.update {
                        // Plan is replaced even when the response holds none, and the draft then
                        // becomes an empty string. Members fall back to the current list.
                        it.copy(
                            busy = false,
                            plan = r.plan,
                            members = r.members ?: it.members,
                            recipePatternDraft = r.plan?.recipePattern ?: "",
                            message = r.message ?: "Plan generated",
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(busy = false, error = e.message) }
                }
        }
    }

    fun applyPlan() {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null, message = null) }
            runCatching { repo.jamSongBuilderApply(sessionId) }
                .onSuccess { r ->
                    _uiState.update {
                        it.copy(
                            busy = false,
                            plan = r.plan ?: it.plan,
                            session = r.session ?: it.session,
                            message = r.message ?: "Applied to session",
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(busy = false, error = e.message) }
                }
        }
    }

    /**
     * Drops every character outside A to Z after uppercasing, then keeps at most 26. For example,
     * "ac-b1bz" becomes "ACBBZ".
     */
    fun setRecipePatternDraft(value: String) {
        val normalized = value.uppercase().filter { it in 'A'..'Z' }.take(26)
        _uiState.update { it.copy(recipePatternDraft = normalized) }
    }

    fun saveRecipe() {
        viewModelScope.launch {
            val pattern = _uiState.value.recipePatternDraft.trim()
            // An empty draft never reaches the repository. Only the error is set here, and busy is
            // left untouched.
            if (pattern.isEmpty()) {
                _uiState.update { it.copy(error = "Enter a recipe pattern (e.g. ACBBCD)") }
                return@launch
            }
            _uiState.update { it.copy(busy = true, error = null) }
            runCatching { repo.jamSongBuilderSetRecipe(sessionId, pattern) }
                .onSuccess { r ->
                    _uiState.update {
                        it.copy(
                            busy = false,
                            plan = r.plan ?: it.plan,
                            availableTakes = r.availableTakes ?: it.availableTakes,
                            recipePatternDraft = r.plan?.recipePattern ?: pattern,
                            message = r.message ?: "Recipe saved",
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(busy = false, error = e.message) }
                }
        }
    }

    fun assignTake(sectionName: String, sectionLetter: String?, sectionIndex: Int, recordingId: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            // The repository takes recordingId before sectionLetter, a different order from this
            // method's parameters.
            runCatching {
                repo.jamSongBuilderAssignTake(sessionId, sectionName, recordingId, sectionLetter, sectionIndex)
            }
                .onSuccess { r ->
                    _uiState.update {
                        it.copy(
                            busy = false,
                            plan = r.plan ?: it.plan,
                            availableTakes = r.availableTakes ?: it.availableTakes,
                            message = r.message ?: "Take assigned",
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(busy = false, error = e.message) }
                }
        }
    }

    /**
     * Mirrors assignTake with the matching repository call and its own default message.
     */
    fun unassignTake(sectionName: String, sectionLetter: String?, sectionIndex: Int, recordingId: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            runCatching {
                repo.jamSongBuilderUnassignTake(sessionId, sectionName, recordingId, sectionLetter, sectionIndex)
            }
                .onSuccess { r ->
                    _uiState.update {
                        it.copy(
                            busy = false,
                            plan = r.plan ?: it.plan,
                            availableTakes = r.availableTakes ?: it.availableTakes,
                            message = r.message ?: "Take removed",
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(busy = false, error = e.message) }
                }
        }
    }

    companion object {
        fun provideFactory(app: Application, sessionId: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds a SongBuilderViewModel, so the
                // cast holds only when that type is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    SongBuilderViewModel(app, sessionId) as T
            }
    }
}
