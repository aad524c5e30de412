package com.zalbefen.jamhero.ui.jams

import androidx.compose.runtime.MutableState

import com.zalbefen.jamhero.data.remote.JamSessionPayload

/**
 * Join callback for one session whose room opens through SelectSessionId rather than here.
 */
internal class JoinOpenMicAction(private val viewModel: JamsViewModel, private val session: JamSessionPayload, private val selectedSessionIdState: MutableState<Int?>, private val routeState: MutableState<JamsRoute>) : () -> Unit {
    /**
     * Selection and route state change only when the view model invokes the callback, not at tap
     * time.
     */
    override fun invoke() {
        // Opens the room of the joined session once the view model reports its id
        viewModel.joinOpenMic(session.id, SelectSessionId(selectedSessionIdState, routeState))
    }
}
