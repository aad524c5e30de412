package com.zalbefen.jamhero.ui.jams

/**
 * Screens reachable in the jams area.
 */
internal enum class JamsRoute {
    List, Room, Soundbooth, SongBuilder
}
