/*
 * Acts as a reusable no-argument click handler that holds one session and two shared state
 * holders. Invoking it stores the session id, then switches the route to the room.
 */
package com.zalbefen.jamhero.ui.jams

import androidx.compose.runtime.MutableState

import com.zalbefen.jamhero.data.remote.JamSessionPayload

// Selects the session and opens its room.
private class JamSessionSelectAction(
    private val session: JamSessionPayload,
    private val selectedSessionIdState: MutableState<Int>,
    private val routeState: MutableState<JamsRoute>,
) : () -> Unit {
    override fun invoke() {
        selectedSessionIdState.value = session.id
        routeState.value = JamsRoute.Room
    }
}
