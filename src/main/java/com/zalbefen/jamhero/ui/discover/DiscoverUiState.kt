package com.zalbefen.jamhero.ui.discover

import com.zalbefen.jamhero.data.remote.MediaPayload
import com.zalbefen.jamhero.data.remote.MusicianPayload
import com.zalbefen.jamhero.location.LatLng

/** A named search radius; zones are told apart by [id], since two may share a radius. */
data class DiscoveryZone(
    val id: String,
    val label: String,
    val km: Float,
)

/**
 * A musician's profile as Discover may show it. [gallery] and [audio] are only shown when
 * [unlocked]; the counts tell a locked viewer how much there is.
 */
data class DiscoverProfilePreview(
    val profile: MusicianPayload,
    val unlocked: Boolean,
    val photoCount: Int,
    val audioCount: Int,
    val gallery: List<MediaPayload>,
    val audio: List<MediaPayload>,
)

/**
 * Discover screen state. The current swipe card is swipeQueue.getOrNull(swipeIndex), so an index
 * past the end means the queue is used up. selectedZoneId is "custom" when the radius was set by
 * hand rather than from a zone.
 */
data class DiscoverUiState(
    val searchRadiusKm: Float = 25f,
    val isOnline: Boolean = false,
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val matchMessage: String? = null,
    val myLocation: LatLng? = null,
    val nearby: List<MusicianPayload> = emptyList(),
    val swipeQueue: List<MusicianPayload> = emptyList(),
    val swipeIndex: Int = 0,
    val profilePreview: DiscoverProfilePreview? = null,
    val isLoadingProfile: Boolean = false,
    val profileError: String? = null,
    val lookingNow: Boolean = false,
    val selectedZoneId: String = "custom",
)
