/*
 * Builds a JamRoomViewModel for one session id. The cast to T is unchecked, so callers must
 * request JamRoomViewModel.
 */
package com.zalbefen.jamhero.ui.jams

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class JamRoomViewModelFactory(
    private val app: Application,
    private val sessionId: Int,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        JamRoomViewModel(app, sessionId) as T
}
