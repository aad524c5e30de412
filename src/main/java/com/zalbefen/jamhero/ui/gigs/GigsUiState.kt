/*
 * Holds, as one immutable value, all that a gigs screen shows: load status, two lists of gigs, pro
 * and upgrade flags, and the draft fields for a new gig.
 */
package com.zalbefen.jamhero.ui.gigs

import com.zalbefen.jamhero.data.remote.GigPayload

/**
 * A default instance starts in the loading state with both lists empty; the pay and minimum hero
 * point fields stay as raw text and are not parsed numbers.
 */
data class GigsUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    val tab: Int = 0,
    val openGigs: List<GigPayload> = emptyList(),
    val myGigs: List<GigPayload> = emptyList(),
    val showCreate: Boolean = false,
    val isPro: Boolean = false,
    val trialAvailable: Boolean = false,
    val upgradeMessage: String? = null,
    val showUpgrade: Boolean = false,
    val title: String = "",
    val instrumentNeeded: String = "Guitar",
    val payAmount: String = "",
    val gigDatetime: String = "",
    val locationName: String = "",
    val description: String = "",
    val minHeroPoints: String = "0",
)
