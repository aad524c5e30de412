/*
 * Receives the session id when invoked rather than when built, then stores it as selected and
 * routes to the room screen. JoinOpenMicAction hands it to joinOpenMic as the callback for the
 * joined id.
 */
package com.zalbefen.jamhero.ui.jams

import androidx.compose.runtime.MutableState

internal class SelectSessionId(private val selectedSessionIdState: MutableState<Int?>, private val routeState: MutableState<JamsRoute>) : (Int) -> Unit {
    override fun invoke(id: Int) {
        setSelectedSessionId(selectedSessionIdState, id)
        setRoute(routeState, JamsRoute.Room)
    }
}
