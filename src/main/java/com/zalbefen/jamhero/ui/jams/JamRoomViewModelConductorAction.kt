/*
 * Runs a conductor step, refreshes the room, and shows any failure as the UI error.
 */
package com.zalbefen.jamhero.ui.jams

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

private suspend fun JamRoomViewModel.conductorAction(block: suspend () -> Unit) {
    try {
        block()
        refreshRoom()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation stops the coroutine instead of showing up as an error.
        throw e
    } catch (e: Exception) {
        _uiState.update { it.copy(error = e.message) }
    }
}
