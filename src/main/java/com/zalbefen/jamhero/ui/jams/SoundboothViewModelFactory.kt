/*
 * Builds SoundboothViewModel instances tied to one application and session id for a
 * ViewModelProvider.
 */
package com.zalbefen.jamhero.ui.jams

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SoundboothViewModelFactory(
    private val app: Application,
    private val sessionId: Int,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so the cast holds only when SoundboothViewModel is requested.
        return SoundboothViewModel(app, sessionId) as T
    }
}
