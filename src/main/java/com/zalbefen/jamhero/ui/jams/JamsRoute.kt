package com.zalbefen.jamhero.ui.jams

import androidx.compose.runtime.MutableState

/**
 * Screens reachable in the jams area.
 */
internal enum class JamsRoute {
    List, Room, Soundbooth, SongBuilder
}

/** Writes the session whose room, soundbooth or song builder the jams area shows. */
internal fun setSelectedSessionId(state: MutableState<Int?>, id: Int) {
    state.value = id
}

/** Switches the jams area to [route]. */
internal fun setRoute(state: MutableState<JamsRoute>, route: JamsRoute) {
    state.value = route
}
