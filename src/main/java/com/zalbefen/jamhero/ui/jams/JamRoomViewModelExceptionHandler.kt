/*
 * Handles uncaught coroutine failures in the jam room and ignores cancellation. It logs each
 * failure with at most 8000 characters of stack trace, tagged with the session id. It stops
 * loading and shows a formatted error only while the screen is active.
 */
package com.zalbefen.jamhero.ui.jams

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.update

internal class JamRoomViewModelExceptionHandler(
    private val model: JamRoomViewModel,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (exception is CancellationException) return
        model.clientLog.error(
            category = "jam_room",
            message = "Unhandled error in jam room",
            detail = exception.stackTraceToString().take(8000),
            context = mapOf("session_id" to model.sessionId),
        )
        // An inactive screen gets only the log entry, and its UI state is left unchanged.
        if (model.screenActive) {
            model._uiState.update {
                it.copy(
                    isLoading = false,
                    error = model.formatRoomError(exception),
                )
            }
        }
    }
}
