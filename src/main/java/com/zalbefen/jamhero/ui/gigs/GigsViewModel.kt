/*
 * Holds the gig screen's state in one StateFlow that the UI observes, and turns user actions into
 * repository calls. load reads the subscription status and then both gig lists. create, apply and
 * startTrial call load again after success, so the lists refresh. Pro-only actions are checked
 * against isPro, which load sets, and UpgradeRequiredException from the server goes through
 * handleError to the same upgrade prompt. Form fields are kept as raw strings and parsed only in
 * create.
 */
package com.zalbefen.jamhero.ui.gigs

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.remote.UpgradeRequiredException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GigsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Construction throws ClassCastException unless the Application is a JamHeroApp.
     */
    private val repo = (app as JamHeroApp).musicianRepository
    private val _uiState = MutableStateFlow(GigsUiState())
    val uiState: StateFlow<GigsUiState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Clears any earlier error, so a successful reload hides it.
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // A failed subscription lookup is treated as "no subscription".
                val sub = runCatching { repo.subscriptionStatus() }.getOrNull()
                // Set before the lists, which the server refuses a free user: the upgrade prompt
                // that refusal brings needs trialAvailable.
                _uiState.update { it.copy(isPro = sub?.isPro == true, trialAvailable = sub?.trialAvailable == true) }
                // If either list call throws, the catch keeps the previous lists and handleError
                // shows the error or, for a Pro refusal, the upgrade prompt.
                val open = repo.listOpenGigs()
                val mine = repo.listMyGigs()
                _uiState.update { it.copy(isLoading = false, openGigs = open, myGigs = mine) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false) }
                handleError(e)
            }
        }
    }

    fun dismissUpgrade() = _uiState.update { it.copy(upgradeMessage = null, showUpgrade = false) }
    fun setTab(tab: Int) = _uiState.update { it.copy(tab = tab) }
    fun toggleCreate() {
        // Only opening the form is gated, so a non-Pro user can still close it.
        if (!_uiState.value.isPro && !_uiState.value.showCreate) {
            _uiState.update { it.copy(upgradeMessage = "Posting paid gigs requires JamHero Pro.", showUpgrade = true) }
        } else _uiState.update { it.copy(showCreate = !it.showCreate) }
    }
    fun setTitle(v: String) = _uiState.update { it.copy(title = v) }
    fun setInstrument(v: String) = _uiState.update { it.copy(instrumentNeeded = v) }
    fun setPayAmount(v: String) = _uiState.update { it.copy(payAmount = v) }
    fun setGigDatetime(v: String) = _uiState.update { it.copy(gigDatetime = v) }
    fun setLocationName(v: String) = _uiState.update { it.copy(locationName = v) }
    fun setDescription(v: String) = _uiState.update { it.copy(description = v) }
    fun setMinHeroPoints(v: String) = _uiState.update { it.copy(minHeroPoints = v) }

    fun create() {
        val s = _uiState.value
        // An unparseable pay such as "12,50" or a blank title returns silently, with no error
        // shown.
        val pay = s.payAmount.toDoubleOrNull() ?: return
        if (s.title.isBlank()) return
        viewModelScope.launch {
            try {
                // A minimum that is empty or not a number is sent as 0.0. The values come from the
                // snapshot taken before launch.
                val res = repo.createGig(s.title, s.instrumentNeeded, pay, s.gigDatetime, s.locationName, s.description, s.minHeroPoints.toDoubleOrNull() ?: 0.0)
                // Only the title is reset, so the other fields are prefilled for the next post.
                _uiState.update { it.copy(message = res.message, showCreate = false, title = "") }
                // load starts its own coroutine and is not awaited.
                load()
            } catch (e: Exception) { handleError(e) }
        }
    }

    fun apply(gigId: Int) {
        if (!_uiState.value.isPro) { _uiState.update { it.copy(upgradeMessage = "Applying to paid gigs requires JamHero Pro.", showUpgrade = true) }; return }
        viewModelScope.launch {
            try {
                val res = repo.applyToGig(gigId, "")
                _uiState.update { it.copy(message = res.message) }
                load()
            } catch (e: Exception) { handleError(e) }
        }
    }

    fun startTrial() {
        viewModelScope.launch {
            // dismissUpgrade runs without waiting for load. Failures skip handleError, so an
            // upgrade refusal here shows as a plain error.
            try { repo.startProTrial(); load(); dismissUpgrade() } catch (e: Exception) { _uiState.update { it.copy(error = e.message) } }
        }
    }

    private fun handleError(e: Exception) {
        // An upgrade refusal clears error, so the prompt is not shown alongside an error message.
        if (e is UpgradeRequiredException) _uiState.update { it.copy(error = null, upgradeMessage = e.message, showUpgrade = true) }
        else _uiState.update { it.copy(error = e.message) }
    }
}
