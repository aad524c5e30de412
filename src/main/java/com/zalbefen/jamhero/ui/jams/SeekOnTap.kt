package com.zalbefen.jamhero.ui.jams

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap-to-seek for a seekbar: the tapped x position, as a fraction of the
 * seekbar's width clamped to 0..1, is mapped onto [durationMs] and passed to
 * [onSeek].
 */
internal suspend fun PointerInputScope.seekOnTap(durationMs: Int, onSeek: (Int) -> Unit) {
    // detectTapGestures suspends for as long as the pointer input block runs, so each tap is
    // mapped with the durationMs and onSeek this call received.
    detectTapGestures { offset ->
        val ratio = (offset.x / size.width).coerceIn(0f, 1f)
        // The fraction is truncated toward zero, so with durationMs = 200000 a tap at 0.25 of the
        // width seeks to 50000.
        onSeek((durationMs * ratio).toInt())
    }
}
