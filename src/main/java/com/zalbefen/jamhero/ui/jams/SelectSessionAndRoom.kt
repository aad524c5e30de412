/*
 * Binds one session when constructed. Each time it is invoked, it writes that session's id into
 * the shared selection state and then sets the route state to the room screen.
 */
package com.zalbefen.jamhero.ui.jams

import androidx.compose.runtime.MutableState

import com.zalbefen.jamhero.data.remote.JamSessionPayload

internal class SelectSessionAndRoom(private val session: JamSessionPayload, private val selectedSessionIdState: MutableState<Int?>, private val routeState: MutableState<JamsRoute>) : () -> Unit {
    override fun invoke() {
        setSelectedSessionId(selectedSessionIdState, session.id)
        setRoute(routeState, JamsRoute.Room)
    }
}
