/*
 * Drives the friend detail screen by loading a friend and the jams they can be invited to from the
 * app's musician repository, and by sending jam invites. Each result is published as a new
 * FriendDetailUiState through one state flow. load fetches the friend first, so a failure there
 * sets error and skips the jam listing. inviteToSession takes a session id, which the screen can
 * pick from collaborateSessions once load has filled it. The dialog flags change at once, while
 * both network paths run in viewModelScope.
 */
package com.zalbefen.jamhero.ui.matches

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FriendDetailViewModel(
    app: Application,
    private val friendUserId: Int,
) : AndroidViewModel(app) {

    /**
     * Requires the Application to be JamHeroApp; the cast throws otherwise.
     */
    private val repo = (app as JamHeroApp).musicianRepository
    private val _uiState = MutableStateFlow(FriendDetailUiState())
    /**
     * Read-only view for the UI; every change goes through update on the private flow, so
     * concurrent coroutines don't overwrite each other's fields.
     */
    val uiState: StateFlow<FriendDetailUiState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Clears an earlier error but keeps the old friend and sessions until new ones arrive.
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // If this throws, the catch below records the message and the session list is left
                // as it was.
                val r = repo.loadFriend(friendUserId)
                // A failed jam listing is non-fatal: the list just stays empty.
                val sessions = runCatching { repo.listJams() }.getOrNull()?.sessions ?: emptyList()
                // Only sessions the user conducts that are still running can take an invite.
                val conductorSessions = sessions.filter { s ->
                    s.isConductor == true &&
                        (s.status == "active" || s.status == "scheduled" || s.status == "recording")
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        friend = r.friend,
                        quota = r.quota,
                        collaborateSessions = conductorSessions,
                    )
                }
            } catch (e: Exception) {
                // When the exception has no message, error stays null even though loading has
                // stopped.
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    fun openCollaborateDialog() {
        // Clears any earlier invite result when the dialog reopens.
        _uiState.update { it.copy(showCollaborateDialog = true, collaborateMessage = null) }
    }

    fun closeCollaborateDialog() {
        _uiState.update { it.copy(showCollaborateDialog = false) }
    }

    /**
     * On success, closes the dialog and sets collaborateMessage to the server's message, or
     * "Invite sent" when that is null. On failure the dialog stays open and only error and
     * collaborateBusy change.
     */
    fun inviteToSession(sessionId: Int) {
        viewModelScope.launch {
            _uiState.update {
                // collaborateBusy stays true until one of the branches below resets it.
                it.copy(error = null, collaborateBusy = true, collaborateMessage = null)
            }
            try {
                val r = repo.inviteFriendToJam(sessionId, friendUserId)
                _uiState.update {
                    it.copy(
                        showCollaborateDialog = false,
                        collaborateBusy = false,
                        collaborateMessage = r.message ?: "Invite sent",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message, collaborateBusy = false) }
            }
        }
    }

    companion object {
        /**
         * The view model takes a friend id in its constructor, so this factory builds one bound to
         * that id for whatever modelClass is requested.
         */
        fun provideFactory(app: Application, friendUserId: Int): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return FriendDetailViewModel(app, friendUserId) as T
                }
            }
        }
    }
}
