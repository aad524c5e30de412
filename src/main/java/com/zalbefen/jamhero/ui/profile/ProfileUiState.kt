package com.zalbefen.jamhero.ui.profile

import com.zalbefen.jamhero.data.remote.MediaPayload
import com.zalbefen.jamhero.data.remote.SubscriptionPayload
import com.zalbefen.jamhero.update.AppUpdateManager

/**
 * Immutable snapshot of the profile screen; change it with copy() so every flag and field moves to
 * its new value in one update. Defaults describe the first frame: loading starts true and
 * termsNeedsAcceptance starts true, so the screen treats terms as pending until loaded data says
 * otherwise. Nullable messages and update fields stay null until set, which keeps "nothing to
 * show" apart from an empty string.
 */
data class ProfileUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val subscriptionLoading: Boolean = false,
    val uploadingPhoto: Boolean = false,
    val error: String? = null,
    val message: String? = null,

    // Profile fields
    val username: String = "",
    val nickname: String = "",
    val bio: String = "",
    val preferredGenre: String = "Any",
    val primaryInstrument: String = "Guitar",
    val secondaryInstrument: String = "",
    val musicianshipLevel: String = "intermediate",
    val heroPoints: Double = 0.0,
    val discoverable: Boolean = true,
    val privacyMode: String = "standard",
    val isOnline: Boolean = false,

    // Media
    val avatarUrl: String? = null,
    val galleryPhotos: List<MediaPayload> = emptyList(),
    val audioSamples: List<MediaPayload> = emptyList(),

    // Reference data
    val genres: List<String> = emptyList(),
    val instruments: List<String> = emptyList(),
    val musicianshipLevels: List<String> = emptyList(),

    // Subscription
    val subscription: SubscriptionPayload? = null,

    // Terms / consent
    val termsAcceptedForUploads: Boolean = false,
    val termsNeedsAcceptance: Boolean = true,
    val termsVersion: String? = null,
    val termsSummary: List<String> = emptyList(),
    val termsAcceptChecked: Boolean = false,
    val acceptingTerms: Boolean = false,

    // App update
    val appVersionName: String = AppUpdateManager.VERSION_NAME,
    val appVersionCode: Int = AppUpdateManager.VERSION_CODE,
    val appUpdateAvailable: Boolean = false,
    val appUpdateRequired: Boolean = false,
    val appUpdateVersionName: String? = null,
    val appUpdateReleaseNotes: String? = null,
    val appUpdateDownloadUrl: String? = null,
    val appUpdateChecking: Boolean = false,
    val appUpdateStatus: String? = null,
    val appUpdateError: String? = null,
)
