/*
 * Keeps the discovery screen's state in one StateFlow, and every action changes it only by copying
 * the current DiscoverUiState. refresh() takes a GPS fix or falls back to a fixed point, sends a
 * real fix to the repository, then loads the nearby musicians and the swipe queue for the current
 * radius. Radius and zone changes are saved through the settings repository and trigger a refresh
 * only while online. Swipes step through the loaded queue one card at a time, and a match reloads
 * it. Profile previews load separately and have their own loading and error fields.
 */
package com.zalbefen.jamhero.ui.discover

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.repository.MusicianRepository
import com.zalbefen.jamhero.data.repository.SettingsRepository
import com.zalbefen.jamhero.location.LatLng
import com.zalbefen.jamhero.location.LocationHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DiscoverViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: MusicianRepository = (app as JamHeroApp).musicianRepository
    private val settings: SettingsRepository = (app as JamHeroApp).settingsRepository
    private val context: Context = app.applicationContext

    /**
     * The starting radius is read synchronously from settings, so the first refresh already uses
     * the saved value rather than a default.
     */
    private val _uiState = MutableStateFlow(
        DiscoverUiState(searchRadiusKm = settings.getDiscoveryRadiusKmSync().toFloat()),
    )
    val uiState: StateFlow<DiscoverUiState> = _uiState.asStateFlow()

    private var refreshJob: Job? = null
    private var swipeJob: Job? = null

    /**
     * Going online only sets the flag and doesn't refresh, so the caller has to call refresh()
     * afterwards; going offline clears every loaded list, the card position and any open preview.
     */
    fun setOnline(online: Boolean) {
        _uiState.update { it.copy(isOnline = online) }
        if (!online) {
            _uiState.update {
                it.copy(
                    loading = false,
                    message = "Offline — go online to discover nearby musicians.",
                    nearby = emptyList(),
                    swipeQueue = emptyList(),
                    swipeIndex = 0,
                    profilePreview = null,
                )
            }
        }
    }

    fun refresh() {
        // A newer refresh replaces one still running, so an older radius can't land last.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // matchMessage is left alone: a match refreshes right after setting it, and the next
            // swipe replaces it.
            _uiState.update { it.copy(loading = true, error = null, message = null) }
            try {
                // The online check runs inside the job after loading was switched on, so this
                // branch also has to switch loading off again.
                if (!_uiState.value.isOnline) {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            message = "Offline — go online to use discovery.",
                            nearby = emptyList(),
                            swipeQueue = emptyList(),
                            swipeIndex = 0,
                        )
                    }
                    return@launch
                }

                val gps = LocationHelper.getCurrentLocation(context)
                // Fall back to a fixed default map center when no GPS fix is available
                val loc = gps ?: LatLng(43.6532, -79.3832, null)
                // The final update always writes this value, so a refresh that gets a real fix
                // clears an earlier fallback message.
                val fallbackMessage =
                    if (gps == null) "Using default map center — enable GPS for your location." else null

                // Only a real fix is uploaded, so the default center is never saved as the user's
                // position; runCatching lets the nearby lookup go ahead even if the upload fails.
                if (gps != null) {
                    runCatching {
                        repo.updateLocation(
                            latitude = loc.latitude,
                            longitude = loc.longitude,
                            accuracyM = loc.accuracyM?.toDouble(),
                            lookingNow = _uiState.value.lookingNow,
                        )
                    }
                }

                // Both requests run one after the other with the same radius, taken from state
                // when the fetch runs; a null list in either response becomes an empty list.
                val radius = _uiState.value.searchRadiusKm.toDouble()
                val nearbyResp = repo.nearby(loc.latitude, loc.longitude, radiusKm = radius)
                val queueResp = repo.swipeQueue(loc.latitude, loc.longitude, radiusKm = radius)
                _uiState.update {
                    it.copy(
                        loading = false,
                        message = fallbackMessage,
                        myLocation = loc,
                        nearby = nearbyResp.musicians ?: emptyList(),
                        swipeQueue = queueResp.queue ?: emptyList(),
                        swipeIndex = 0,
                        profilePreview = null,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrowing matters because the generic catch below would otherwise also catch
                // the cancellation of a replaced refresh and write it into state as an error.
                throw e
            } catch (e: Exception) {
                // The lists already shown stay as they were, so a failed refresh leaves the
                // earlier results visible.
                _uiState.update { it.copy(error = e.message, loading = false) }
            }
        }
    }

    /**
     * This refreshes even when offline, which is harmless because refresh() stops early in that
     * case; the flag only reaches the server along with a real GPS fix.
     */
    fun setLookingNow(value: Boolean) {
        _uiState.update { it.copy(lookingNow = value) }
        refresh()
    }

    fun setSearchRadiusKm(km: Float) {
        // For example, 2f becomes 5f and 150f becomes 100f; "custom" marks that no preset zone is
        // selected.
        val radius = km.coerceIn(5f, 100f)
        _uiState.update {
            it.copy(
                searchRadiusKm = radius,
                selectedZoneId = "custom",
            )
        }
        // The save isn't awaited, which is fine because refresh() reads the radius from state, not
        // from settings.
        viewModelScope.launch {
            settings.setDiscoveryRadiusKm(radius.toDouble())
        }
        if (_uiState.value.isOnline) refresh()
    }

    /**
     * Zone values aren't clamped here; every preset in DISCOVERY_ZONES already lies between 5 and
     * 100.
     */
    fun setDiscoveryZone(zone: DiscoveryZone) {
        _uiState.update {
            it.copy(
                searchRadiusKm = zone.km,
                selectedZoneId = zone.id,
            )
        }
        viewModelScope.launch {
            settings.setDiscoveryRadiusKm(zone.km.toDouble())
        }
        if (_uiState.value.isOnline) refresh()
    }

    /**
     * When the response has no profile, the loading flag is cleared but neither a preview nor an
     * error is shown.
     */
    fun openProfilePreview(userId: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingProfile = true, profileError = null) }
            runCatching { repo.loadDiscoverPreview(userId) }
                .onSuccess { resp ->
                    val profile = resp.profile ?: run {
                        _uiState.update { it.copy(isLoadingProfile = false) }
                        return@onSuccess
                    }
                    _uiState.update {
                        it.copy(
                            isLoadingProfile = false,
                            profilePreview = DiscoverProfilePreview(
                                profile = profile,
                                unlocked = resp.unlocked == true,
                                photoCount = resp.photoCount ?: 0,
                                audioCount = resp.audioCount ?: 0,
                                gallery = resp.gallery ?: emptyList(),
                                audio = resp.audio ?: emptyList(),
                            ),
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(isLoadingProfile = false, profileError = e.message)
                    }
                }
        }
    }

    fun closeProfilePreview() {
        // Clearing profileError as well means a failed load doesn't keep showing after the preview
        // is dismissed.
        _uiState.update { it.copy(profilePreview = null, profileError = null) }
    }

    fun swipe(action: String) {
        val state = _uiState.value
        // With three cards, index 3 means the queue is used up, so the tap does nothing.
        if (state.swipeIndex >= state.swipeQueue.size) return
        // One swipe at a time: a second tap before the answer would send the same card again.
        if (swipeJob?.isActive == true) return
        // The card is captured before launching, so the swipe goes to the card that was on screen
        // at tap time.
        val target = state.swipeQueue[state.swipeIndex]
        swipeJob = viewModelScope.launch {
            try {
                val resp = repo.swipe(target.userId, action)
                _uiState.update {
                    // The index is advanced from the latest state, and a miss sets matchMessage to
                    // null, so each swipe replaces the previous match text.
                    it.copy(
                        swipeIndex = it.swipeIndex + 1,
                        matchMessage = if (resp.matched) "Match with ${target.nickname}!" else null,
                        profilePreview = null,
                    )
                }
                // On a match the refresh reloads the queue, which puts swipeIndex back to 0.
                if (resp.matched) refresh()
            } catch (e: Exception) {
                // On failure the index doesn't move, so the same card can be swiped again.
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    companion object {
        /**
         * "Country" and "World" both use 100f, the upper limit that setSearchRadiusKm also
         * enforces.
         */
        val DISCOVERY_ZONES = listOf(
            DiscoveryZone("near_me", "Near me", 5f),
            DiscoveryZone("city", "City", 15f),
            DiscoveryZone("county", "County", 35f),
            DiscoveryZone("province", "Province", 75f),
            DiscoveryZone("country", "Country", 100f),
            DiscoveryZone("world", "World", 100f),
        )
    }
}
