package com.zalbefen.jamhero.ui.jams

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag-to-scrub for a seekbar: the draggable counterpart to [seekOnTap].
 * While dragging, [scrubPositionMs] holds the position under the finger and
 * [onSeek] is called for each move; when the drag ends the last scrub
 * position is sent to [onSeek] once more and the scrub state is cleared.
 * A cancelled drag only clears the scrub state.
 */
internal suspend fun PointerInputScope.scrubOnDrag(
    durationMs: Int,
    scrubPositionMs: MutableState<Int?>,
    onSeek: (Int) -> Unit,
) {
    // The scrub position is set at drag start, so a drag that ends before any move still seeks
    // once, to the press point, through onDragEnd.
    detectDragGestures(
        onDragStart = { offset ->
            val ratio = (offset.x / size.width).coerceIn(0f, 1f)
            scrubPositionMs.value = (durationMs * ratio).toInt()
        },
        onDragEnd = {
            scrubPositionMs.value?.let(onSeek)
            scrubPositionMs.value = null
        },
        onDragCancel = { scrubPositionMs.value = null },
        onDrag = { change, _ ->
            change.consume()
            val ratio = (change.position.x / size.width).coerceIn(0f, 1f)
            val ms = (durationMs * ratio).toInt()
            scrubPositionMs.value = ms
            onSeek(ms)
        },
    )
}
