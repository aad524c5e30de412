/*
 * Dispose result that stops the track player when its Compose effect leaves the composition.
 */
package com.zalbefen.jamhero.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import com.zalbefen.jamhero.jam.audio.TrackAudioPlayer

class AudioPlayerDisposableEffect(private val audioPlayer: TrackAudioPlayer) : DisposableEffectResult {
    override fun dispose() {
        audioPlayer.stop()
    }
}
