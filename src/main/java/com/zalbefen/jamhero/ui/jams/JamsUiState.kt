/*
 * Holds one immutable snapshot of the jams screen: the loaded sessions, invites and open-mic
 * sessions, the fields of the create-jam form with its invite selection, the pro, trial and
 * upgrade flags, and the active status filter. Changes are made by copying with new values, and
 * when no scheduledAt is passed, each new instance calls defaultJamDateTime() to fill it.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.MusicianOptions
import com.zalbefen.jamhero.data.remote.InvitableFriendPayload
import com.zalbefen.jamhero.data.remote.JamInvitePayload
import com.zalbefen.jamhero.data.remote.JamSessionPayload

/** UI state for the jams screen. */
data class JamsUiState(
  val isLoading: Boolean = true,
  val error: String? = null,
  val message: String? = null,
  val sessions: List<JamSessionPayload> = emptyList(),
  val invites: List<JamInvitePayload> = emptyList(),
  val openMicSessions: List<JamSessionPayload> = emptyList(),
  val showCreate: Boolean = false,
  val isPro: Boolean = false,
  val trialAvailable: Boolean = false,
  val upgradeMessage: String? = null,
  val showUpgradeDialog: Boolean = false,
  val title: String = "",
  val genre: String = "Any",
  val scheduledAt: String = defaultJamDateTime(),
  val locationName: String = "",
  val latitude: Double? = null,
  val longitude: Double? = null,
  val description: String = "",
  val invitableFriends: List<InvitableFriendPayload> = emptyList(),
  val selectedInviteIds: Set<Int> = emptySet(),
  val openMic: Boolean = false,
  val genres: List<String> = MusicianOptions.genreChoices,
  val createdSessionId: Int? = null,
  val statusFilter: JamSessionStatusFilter = JamSessionStatusFilter.All,
  val pendingUploadsBySession: Map<Int, Int> = emptyMap(),
) {
  /**
   * Computed on every read from sessions and statusFilter rather than stored, so a copy that
   * changes either one is reflected at once; invites and openMicSessions are not filtered.
   */
  val filteredSessions: List<JamSessionPayload>
    get() = sessions.filterByJamStatus(statusFilter)
}
