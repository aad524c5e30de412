/*
 * Holds the profile screen's state and turns user actions into repository calls, with every result
 * written back into one ProfileUiState flow. load() fills the state from a bootstrap call plus an
 * optional media fetch, then starts an app update check. The setters only edit the local copy, and
 * nothing reaches the server until save(), savePrivacyMode() or acceptTerms() sends it. Each
 * remote action sets a busy flag and clears error or message first, then on success or failure
 * clears the flag and sets a message or error. Media uploads and deletes share the uploadingPhoto
 * flag, and most of them re-fetch the media list to pick up server-side changes.
 */
package com.zalbefen.jamhero.ui.profile

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.remote.LocationStatusPayload
import com.zalbefen.jamhero.data.repository.TermsAcceptanceRequiredException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Both collaborators come from the JamHeroApp application, so this view model only works when the
 * Application is that class; otherwise the casts throw.
 */
class ProfileViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = (app as JamHeroApp).musicianRepository
    private val appUpdateManager = (app as JamHeroApp).appUpdateManager

    /**
     * The single source of truth for the screen, always updated through update so each change is
     * an atomic copy of the latest state.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * Bootstrap failures, whether a thrown exception or a response with ok false, all end in the
     * catch, which stops the spinner and shows the message.
     */
    fun load() {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val b = repo.bootstrap()
                // A response with ok false is turned into an exception so it shares the catch
                // path; with no server error text the fixed fallback message is used.
                if (!b.ok) throw IllegalStateException(b.error ?: "Could not load profile")
                val p = b.profile
                // Media is optional: a failed fetch still shows the profile.
                val media = runCatching { repo.fetchProfileMedia() }.getOrNull()
                // Missing bootstrap fields fall back to defaults, e.g. no profile gives genre
                // "Any", instrument "Guitar" and level "intermediate", and nickname falls back
                // from the profile to the user record, then to empty text.
                _uiState.update {
                    it.copy(
                        loading = false,
                        username = b.user?.username.orEmpty(),
                        nickname = p?.nickname ?: b.user?.nickname.orEmpty(),
                        bio = p?.bio.orEmpty(),
                        preferredGenre = p?.preferredGenre ?: "Any",
                        primaryInstrument = p?.primaryInstrument ?: "Guitar",
                        secondaryInstrument = p?.secondaryInstrument.orEmpty(),
                        musicianshipLevel = p?.musicianshipLevel ?: "intermediate",
                        heroPoints = p?.heroPoints ?: 0.0,
                        discoverable = p?.isDiscoverable ?: true,
                        privacyMode = b.locationStatus?.privacyMode ?: "standard",
                        isOnline = b.locationStatus?.isOnline == true,
                        avatarUrl = media?.avatarUrl ?: p?.avatarUrl,
                        galleryPhotos = media?.gallery.orEmpty(),
                        audioSamples = media?.media.orEmpty().filter { m -> m.mediaType == "audio" },
                        genres = b.genres ?: listOf("Any"),
                        instruments = b.instruments ?: listOf("Guitar"),
                        musicianshipLevels = b.musicianshipLevels
                            ?: listOf("beginner", "intermediate", "advanced", "pro"),
                        subscription = b.subscription,
                        termsAcceptedForUploads = b.terms?.accepted == true,
                        termsNeedsAcceptance = b.terms?.needsAcceptance != false,
                        termsVersion = b.terms?.version,
                        termsSummary = b.terms?.summary.orEmpty(),
                    )
                }
                // Reached only after the profile loaded; the update check launches its own
                // coroutine, so its failures never reach the catch below.
                checkForAppUpdate()
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    /**
     * The edit setters change only local state; the edits are sent when save() runs.
     */
    fun setNickname(v: String) { _uiState.update { it.copy(nickname = v) } }
    fun setBio(v: String) { _uiState.update { it.copy(bio = v) } }
    fun setPreferredGenre(v: String) { _uiState.update { it.copy(preferredGenre = v) } }
    fun setPrimaryInstrument(v: String) { _uiState.update { it.copy(primaryInstrument = v) } }
    fun setSecondaryInstrument(v: String) { _uiState.update { it.copy(secondaryInstrument = v) } }
    fun setMusicianshipLevel(v: String) { _uiState.update { it.copy(musicianshipLevel = v) } }
    fun setTermsAcceptChecked(v: Boolean) { _uiState.update { it.copy(termsAcceptChecked = v) } }

    /**
     * On success the server's terms record replaces the local flags and the checkbox is cleared,
     * so another acceptance needs a fresh tick.
     */
    fun acceptTerms() {
        viewModelScope.launch {
            _uiState.update { it.copy(acceptingTerms = true, error = null, message = null) }
            try {
                val terms = repo.acceptTerms()
                _uiState.update {
                    it.copy(
                        acceptingTerms = false,
                        termsAcceptedForUploads = terms.accepted,
                        termsNeedsAcceptance = terms.needsAcceptance,
                        termsVersion = terms.version,
                        termsAcceptChecked = false,
                        message = "User Agreement accepted. Uploads enabled.",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(acceptingTerms = false, error = e.message) }
            }
        }
    }
    /**
     * Local only, like the other setters; save() sends it as isDiscoverable.
     */
    fun setDiscoverable(v: Boolean) { _uiState.update { it.copy(discoverable = v) } }

    /**
     * Local only; savePrivacyMode() is the call that sends it.
     */
    fun setPrivacyMode(v: String) { _uiState.update { it.copy(privacyMode = v) } }

    /**
     * The mode is read before the coroutine starts, so the value sent is the one shown when the
     * call was made. On success the server's returned mode and online flag replace the local ones,
     * and onUpdated runs after the state update but never on failure.
     */
    fun savePrivacyMode(onUpdated: (LocationStatusPayload) -> Unit = {}) {
        val mode = _uiState.value.privacyMode
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, error = null, message = null) }
            try {
                val status = repo.setLocationPrivacyMode(mode)
                _uiState.update {
                    it.copy(
                        saving = false,
                        privacyMode = status.privacyMode,
                        isOnline = status.isOnline,
                        message = "Privacy mode saved",
                    )
                }
                onUpdated(status)
            } catch (e: Exception) {
                _uiState.update { it.copy(saving = false, error = e.message) }
            }
        }
    }

    /**
     * Works synchronously on the caller's thread, with no dispatcher switch. A timestamped name
     * gives each capture its own file in the cache directory, and the authority string must match
     * a FileProvider declared for the app, or getUriForFile throws.
     */
    fun createCameraUri(context: Context): Uri {
        val file = File(context.cacheDir, "profile_avatar_${System.currentTimeMillis()}.jpg")
        file.parentFile?.mkdirs()
        file.createNewFile()
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /**
     * The specific terms exception is caught before the general one, so a missing agreement also
     * resets the upload terms flags and prompts the user to accept first.
     */
    fun uploadAvatarFromUri(context: Context, uri: Uri) {
        viewModelScope.launch {
            _uiState.update { it.copy(uploadingPhoto = true, error = null, message = null) }
            try {
                val file = uriToTempJpeg(context, uri)
                // The avatar URL comes straight from the upload response, so unlike gallery
                // uploads no media re-fetch is needed.
                val resp = repo.uploadProfileAvatar(file)
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        avatarUrl = resp.avatarUrl,
                        message = resp.message ?: "Profile photo updated",
                    )
                }
            } catch (e: TermsAcceptanceRequiredException) {
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        error = e.message ?: "Accept the User Agreement on your profile first.",
                        termsAcceptedForUploads = false,
                        termsNeedsAcceptance = true,
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(uploadingPhoto = false, error = e.message) }
            }
        }
    }

    /**
     * Same flow as the avatar upload, except the gallery list is re-fetched after the upload so
     * the new photo shows with its server data.
     */
    fun uploadGalleryFromUri(context: Context, uri: Uri) {
        viewModelScope.launch {
            _uiState.update { it.copy(uploadingPhoto = true, error = null, message = null) }
            try {
                val file = uriToTempJpeg(context, uri)
                val resp = repo.uploadGalleryPhoto(file)
                // If this re-fetch fails, the generic catch reports an error even though the
                // upload itself has already gone through.
                val refreshed = repo.fetchProfileMedia()
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        galleryPhotos = refreshed.gallery.orEmpty(),
                        message = resp.message ?: "Photo added",
                    )
                }
            } catch (e: TermsAcceptanceRequiredException) {
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        error = e.message ?: "Accept the User Agreement on your profile first.",
                        termsAcceptedForUploads = false,
                        termsNeedsAcceptance = true,
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(uploadingPhoto = false, error = e.message) }
            }
        }
    }

    /**
     * Clears the avatar locally only after the server call succeeds.
     */
    fun removeAvatar() {
        viewModelScope.launch {
            _uiState.update { it.copy(uploadingPhoto = true, error = null, message = null) }
            try {
                repo.clearProfileAvatar()
                _uiState.update {
                    it.copy(uploadingPhoto = false, avatarUrl = null, message = "Profile photo removed")
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(uploadingPhoto = false, error = e.message) }
            }
        }
    }

    /**
     * Refreshes gallery, audio samples and avatar from the server after the delete. If the server
     * returns no avatar URL, the current one is kept.
     */
    fun deleteGalleryPhoto(mediaId: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(uploadingPhoto = true, error = null, message = null) }
            try {
                repo.deleteProfileMedia(mediaId)
                val refreshed = repo.fetchProfileMedia()
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        galleryPhotos = refreshed.gallery.orEmpty(),
                        audioSamples = refreshed.media.orEmpty().filter { m -> m.mediaType == "audio" },
                        avatarUrl = refreshed.avatarUrl ?: it.avatarUrl,
                        message = "Photo deleted",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(uploadingPhoto = false, error = e.message) }
            }
        }
    }

    /**
     * Audio uploads reuse the uploadingPhoto busy flag and the same terms handling as photo
     * uploads, and only the audio-type media items are kept after the refresh.
     */
    fun uploadAudioFromUri(context: Context, uri: Uri) {
        viewModelScope.launch {
            _uiState.update { it.copy(uploadingPhoto = true, error = null, message = null) }
            try {
                val file = uriToTempAudio(context, uri)
                repo.uploadAudioSample(file)
                val refreshed = repo.fetchProfileMedia()
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        audioSamples = refreshed.media.orEmpty().filter { m -> m.mediaType == "audio" },
                        message = "Audio sample uploaded",
                    )
                }
            } catch (e: TermsAcceptanceRequiredException) {
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        error = e.message ?: "Accept the User Agreement on your profile first.",
                        termsAcceptedForUploads = false,
                        termsNeedsAcceptance = true,
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(uploadingPhoto = false, error = e.message) }
            }
        }
    }

    /**
     * Only the audio list is refreshed here, and it is filtered to audio-type items as in load().
     */
    fun deleteAudioSample(mediaId: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(uploadingPhoto = true, error = null, message = null) }
            try {
                repo.deleteProfileMedia(mediaId)
                val refreshed = repo.fetchProfileMedia()
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        audioSamples = refreshed.media.orEmpty().filter { m -> m.mediaType == "audio" },
                        message = "Audio sample deleted",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(uploadingPhoto = false, error = e.message) }
            }
        }
    }

    /**
     * The conversion runs on the IO dispatcher so file work stays off the main thread during
     * uploads.
     */
    private suspend fun uriToTempJpeg(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        jpegFromUri(context, uri)
    }

    /**
     * Same IO dispatcher move as uriToTempJpeg, for audio files.
     */
    private suspend fun uriToTempAudio(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        audioFromUri(context, uri)
    }

    /**
     * Sends a snapshot of the editable fields taken when save() is called. Privacy mode is not
     * part of this request, and no fields are re-read from the server after saving.
     */
    fun save() {
        val s = _uiState.value
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, error = null, message = null) }
            try {
                repo.updateProfile(
                    nickname = s.nickname,
                    bio = s.bio,
                    preferredGenre = s.preferredGenre,
                    primaryInstrument = s.primaryInstrument,
                    secondaryInstrument = s.secondaryInstrument,
                    musicianshipLevel = s.musicianshipLevel,
                    isDiscoverable = s.discoverable,
                )
                _uiState.update { it.copy(saving = false, message = "Profile saved") }
            } catch (e: Exception) {
                _uiState.update { it.copy(saving = false, error = e.message) }
            }
        }
    }

    /**
     * Subscription calls use their own subscriptionLoading flag, separate from saving and
     * uploadingPhoto, and they do not clear an old message when they start.
     */
    fun startTrial() {
        viewModelScope.launch {
            _uiState.update { it.copy(subscriptionLoading = true, error = null) }
            try {
                val sub = repo.startProTrial()
                _uiState.update {
                    it.copy(
                        subscriptionLoading = false,
                        subscription = sub,
                        message = "Pro trial started",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(subscriptionLoading = false, error = e.message) }
            }
        }
    }

    /**
     * Passes the purchase token and product id to the repository for server-side verification, and
     * takes the subscription it returns as the new state.
     */
    fun onPurchaseVerified(token: String, productId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(subscriptionLoading = true, error = null) }
            try {
                val sub = repo.verifyGooglePlayPurchase(token, productId)
                _uiState.update {
                    it.copy(
                        subscriptionLoading = false,
                        subscription = sub,
                        message = "JamHero Pro active",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(subscriptionLoading = false, error = e.message) }
            }
        }
    }

    /**
     * onDone runs only after repo.logout() returns. There is no catch, so a thrown error skips the
     * callback.
     */
    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            repo.logout()
            onDone()
        }
    }

    /**
     * Status text is chosen in order: available wins, then a missing published build, then up to
     * date. For example, available false with apkAvailable false gives "Server build not published
     * yet." A failure changes only the checking flag and the error, so the availability and
     * download URL from an earlier check stay.
     */
    fun checkForAppUpdate() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(appUpdateChecking = true, appUpdateError = null, appUpdateStatus = null)
            }
            runCatching { appUpdateManager.checkForUpdate() }
                .onSuccess { check ->
                    _uiState.update {
                        it.copy(
                            appUpdateChecking = false,
                            appUpdateAvailable = check.update.available,
                            appUpdateRequired = check.update.required,
                            appUpdateVersionName = check.release.versionName,
                            appUpdateReleaseNotes = check.release.releaseNotes,
                            appUpdateDownloadUrl = check.release.downloadUrl,
                            appUpdateStatus = when {
                                check.update.available -> "Update available: ${check.release.versionName}"
                                !check.release.apkAvailable -> "Server build not published yet."
                                else -> "You have the latest build."
                            },
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            appUpdateChecking = false,
                            appUpdateError = e.message ?: "Could not check for updates",
                        )
                    }
                }
        }
    }

    /**
     * A missing or blank URL is reported at once and nothing is launched, so a successful check
     * must run first to fill appUpdateDownloadUrl.
     */
    fun downloadAndInstallUpdate() {
        val url = _uiState.value.appUpdateDownloadUrl
        if (url.isNullOrBlank()) {
            _uiState.update { it.copy(appUpdateError = "No download URL available.") }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(appUpdateChecking = true, appUpdateError = null)
            }
            runCatching {
                // Without install permission the settings screen is opened and the throw sends the
                // run to onFailure, which shows the instruction. The user has to tap again after
                // granting the permission.
                if (!appUpdateManager.canInstallPackages()) {
                    appUpdateManager.openInstallPermissionSettings()
                    throw IllegalStateException(
                        "Allow installs from this app, then tap Download & install again.",
                    )
                }
                // The download finishes before the installer is started; an exception from either
                // step skips the success update.
                val apk = appUpdateManager.downloadApk(url)
                appUpdateManager.installApk(apk)
            }.onSuccess {
                // Success means the installer was opened, not that the update was installed.
                _uiState.update {
                    it.copy(
                        appUpdateChecking = false,
                        appUpdateStatus = "Installer opened — follow the prompts.",
                    )
                }
            }.onFailure { e ->
                _uiState.update { it.copy(appUpdateChecking = false, appUpdateError = e.message ?: "Download failed") }
            }
        }
    }
}
