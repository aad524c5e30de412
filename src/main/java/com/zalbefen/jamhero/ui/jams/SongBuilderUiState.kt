/*
 * Holds the song-builder screen state, built from remote jam payloads, in immutable properties; as
 * a data class it gets copy() and value equality.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.remote.JamMemberPayload
import com.zalbefen.jamhero.data.remote.JamRoomPayload
import com.zalbefen.jamhero.data.remote.SongBuilderAvailableTakePayload
import com.zalbefen.jamhero.data.remote.SongBuilderPlanPayload

/**
 * The defaults describe the first loading state: isLoading is true, nothing is busy, there is no
 * session or plan, the lists are empty and the text drafts are blank.
 */
data class SongBuilderUiState(
    val isLoading: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val session: JamRoomPayload? = null,
    val plan: SongBuilderPlanPayload? = null,
    val members: List<JamMemberPayload> = emptyList(),
    val availableTakes: List<SongBuilderAvailableTakePayload> = emptyList(),
    val isConductor: Boolean = false,
    val aiAvailable: Boolean = false,
    val ideaPrompt: String = "",
    val recipePatternDraft: String = "",
)
