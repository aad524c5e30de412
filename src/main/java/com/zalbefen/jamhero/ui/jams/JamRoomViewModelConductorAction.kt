package com.zalbefen.jamhero.ui.jams

import kotlinx.coroutines.flow.update

/**
 * Runs a conductor step, then reloads the room only if the step succeeded; any failure becomes the
 * error message instead.
 */
private suspend fun JamRoomViewModel.conductorAction(block: suspend () -> Unit) {
    try {
        block()
        refreshRoom()
    } catch (e: Exception) {
        _uiState.update { it.copy(error = e.message) }
    }
}
