/*
 * Immutable snapshot of the friend detail screen: load progress, error, friend profile, chat quota
 * and the invite-to-jam dialog state.
 */
package com.zalbefen.jamhero.ui.matches

import com.zalbefen.jamhero.data.remote.ChatQuota
import com.zalbefen.jamhero.data.remote.FriendProfilePayload
import com.zalbefen.jamhero.data.remote.JamSessionPayload

/**
 * Defaults describe the first frame: still loading, with nothing fetched yet.
 */
data class FriendDetailUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val friend: FriendProfilePayload? = null,
    val quota: ChatQuota? = null,
    /** Live jams the user could invite this friend into. Loaded alongside [friend]. */
    val collaborateSessions: List<JamSessionPayload> = emptyList(),
    val showCollaborateDialog: Boolean = false,
    val collaborateBusy: Boolean = false,
    val collaborateMessage: String? = null,
)
