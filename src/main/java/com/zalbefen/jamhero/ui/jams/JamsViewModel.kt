/*
 * Drives the jam sessions screen. It keeps one JamsUiState in a StateFlow that the screen
 * observes, and every action replaces that state through update and copy. load refreshes the lists
 * from the repository. create, createSolo, respondInvite, joinOpenMic and startTrial each call the
 * repository inside viewModelScope and call load when the call succeeds. Pro status comes from the
 * last load, and when it is false, opening the create form or making a solo jam shows the upgrade
 * dialog instead.
 */
package com.zalbefen.jamhero.ui.jams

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

class JamsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException if the Application is not a JamHeroApp, so the view model
     * can only be built under that application class.
     */
    private val repo = (app as JamHeroApp).musicianRepository

    private val _uiState = MutableStateFlow(JamsUiState())
    val uiState: StateFlow<JamsUiState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // createdSessionId is left alone: create() sets it just before calling load(), and
            // only the screen clears it (consumeCreatedSessionNavigation) once the room is open.
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // This runs before the pending uploads are listed, so the counts below are read
                // after it returns.
                repo.recoverJamTrackOrphans()
                // Counts pending uploads per session. For example, uploads with session ids 4, 4
                // and 9 become {4=2, 9=1}. Sessions with no uploads are left out of the map.
                val pendingBySession = repo.listPendingJamUploads().groupBy { it.sessionId }.mapValues { it.value.size }
                // A billing failure is swallowed here and gives null, which sets isPro and
                // trialAvailable to false. The list still loads, but the user is treated as not
                // Pro until a later load succeeds.
                val billing = runCatching { repo.subscriptionStatus() }.getOrNull()
                val data = repo.listJams()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        message = null,
                        sessions = data.sessions ?: emptyList(),
                        invites = data.pendingInvites ?: emptyList(),
                        openMicSessions = data.openMicSessions ?: emptyList(),
                        pendingUploadsBySession = pendingBySession,
                        isPro = billing?.isPro == true,
                        trialAvailable = billing?.trialAvailable == true,
                    )
                }
            } catch (e: Exception) {
                // Any failure in recovery, the pending-upload query or listJams ends up here. Only
                // isLoading and error change, so the lists from the previous successful load stay
                // on screen.
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    fun dismissUpgrade() {
        _uiState.update { it.copy(showUpgradeDialog = false, upgradeMessage = null) }
    }

    fun toggleCreate() {
        val st = _uiState.value
        // Only opening the form is gated. Closing it is always allowed, even for a user who is not
        // Pro.
        if (!st.isPro && !st.showCreate) {
            _uiState.update {
                it.copy(
                    showUpgradeDialog = true,
                    upgradeMessage = "Creating jam sessions requires JamHero Pro.",
                )
            }
            return
        }
        val opening = !st.showCreate
        // The default date is filled in only when the form opens with a blank scheduledAt, so a
        // value the user typed survives closing and reopening.
        _uiState.update {
            it.copy(
                showCreate = opening,
                scheduledAt = if (opening && it.scheduledAt.isBlank()) defaultJamDateTime() else it.scheduledAt,
            )
        }
        if (opening) loadInvitableFriends()
    }

    private fun loadInvitableFriends() {
        viewModelScope.launch {
            // A failure exits quietly and keeps the previous invitableFriends, with no error
            // shown.
            val friends = runCatching { repo.invitableFriends() }.getOrNull() ?: return@launch
            _uiState.update { it.copy(invitableFriends = friends) }
        }
    }

    fun setTitle(v: String) = _uiState.update { it.copy(title = v) }
    fun setGenre(v: String) = _uiState.update { it.copy(genre = v) }
    fun setScheduledAt(v: String) = _uiState.update { it.copy(scheduledAt = v) }
    fun setLocation(name: String, lat: Double?, lng: Double?) =
        _uiState.update {
            it.copy(
                locationName = name,
                latitude = lat,
                longitude = lng,
            )
        }
    fun setDescription(v: String) = _uiState.update { it.copy(description = v) }
    fun setOpenMic(v: Boolean) = _uiState.update { it.copy(openMic = v) }
    fun setStatusFilter(filter: JamSessionStatusFilter) = _uiState.update { it.copy(statusFilter = filter) }

    fun toggleInviteFriend(userId: Int) {
        _uiState.update { state ->
            val next = state.selectedInviteIds.toMutableSet()
            // Toggles membership, so two calls with the same id leave the selection as it was.
            if (next.contains(userId)) next.remove(userId) else next.add(userId)
            state.copy(selectedInviteIds = next)
        }
    }

    /**
     * Until the screen calls this, createdSessionId persists through every later load.
     */
    fun consumeCreatedSessionNavigation() {
        _uiState.update { it.copy(createdSessionId = null) }
    }

    fun create() {
        // The request uses this snapshot, so edits made while the call is in flight are not sent.
        val s = _uiState.value
        // A blank title returns silently, with no error set.
        if (s.title.isBlank()) return
        if (s.openMic && s.locationName.isBlank()) {
            _uiState.update { it.copy(error = "Open mic nights need a public location (venue address).") }
            return
        }
        viewModelScope.launch {
            try {
                val result = repo.createJam(
                    title = s.title,
                    genre = s.genre,
                    scheduledAt = s.scheduledAt,
                    locationName = s.locationName,
                    latitude = s.latitude,
                    longitude = s.longitude,
                    description = s.description,
                    inviteUserIds = s.selectedInviteIds.toList(),
                    openMic = s.openMic,
                )
                // genre and scheduledAt are not reset here, so the next form opens with the
                // previous values.
                _uiState.update {
                    it.copy(
                        message = result.message,
                        createdSessionId = result.sessionId,
                        showCreate = false,
                        title = "",
                        locationName = "",
                        latitude = null,
                        longitude = null,
                        description = "",
                        selectedInviteIds = emptySet(),
                        openMic = false,
                    )
                }
                // load() only launches a new coroutine and returns, so the list refresh runs after
                // this success state is set and can finish later. It leaves createdSessionId set,
                // so the screen still sees the new id and opens its room.
                load()
            } catch (e: UpgradeRequiredException) {
                // This catch is checked before the general Exception catch. It turns the server's
                // upgrade demand into the upgrade dialog and clears any error message.
                _uiState.update { it.copy(error = null, showUpgradeDialog = true, upgradeMessage = e.message) }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    fun createSolo() {
        // This gate reads isPro from the last load, the same way toggleCreate does.
        if (!_uiState.value.isPro) {
            _uiState.update {
                it.copy(
                    showUpgradeDialog = true,
                    upgradeMessage = "Creating jam sessions requires JamHero Pro.",
                )
            }
            return
        }
        viewModelScope.launch {
            try {
                // No title: the server names the session after its start time.
                val result = repo.createSoloJam(title = null)
                _uiState.update {
                    it.copy(
                        message = result.message,
                        createdSessionId = result.sessionId,
                    )
                }
                load()
            } catch (e: UpgradeRequiredException) {
                // Handled the same way as in create: an upgrade demand opens the dialog instead of
                // showing an error.
                _uiState.update { it.copy(error = null, showUpgradeDialog = true, upgradeMessage = e.message) }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    fun respondInvite(inviteId: Int, accept: Boolean) {
        viewModelScope.launch {
            try {
                val result = repo.respondJamInvite(inviteId, accept)
                _uiState.update { it.copy(message = result.message) }
                // The refresh shows the accepted or declined invite moving out of the pending
                // list.
                load()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    fun joinOpenMic(sessionId: Int, onJoined: (Int) -> Unit) {
        viewModelScope.launch {
            try {
                val result = repo.joinOpenMic(sessionId)
                _uiState.update { it.copy(message = result.message) }
                load()
                // onJoined runs as soon as load has launched its refresh, before that refresh
                // finishes. It is never called when joinOpenMic throws.
                onJoined(sessionId)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    fun startTrial() {
        viewModelScope.launch {
            try {
                repo.startProTrial()
                load()
                // The dialog closes right away, before the refreshed isPro value arrives from the
                // load launched above.
                dismissUpgrade()
            } catch (e: Exception) {
                // If the trial fails to start, the upgrade dialog stays open and the error is set
                // alongside it.
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }
}
