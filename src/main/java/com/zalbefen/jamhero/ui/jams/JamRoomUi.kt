/*
 * Compose building blocks for a jam room screen: time helpers, a live input waveform, a seekable
 * playback waveform, an overdub start scrubber, a phase badge, a member status strip, click track
 * controls, conductor transport buttons and help text. Each composable is driven by the phase,
 * status, mode and sample values its caller passes in, and reports user actions back only through
 * its callback parameters. The only state kept locally is the drag position in PlaybackWaveform
 * and the typed text in JamTimelineScrubber. formatJamTimeMs and parseJamTimeInput link the text
 * fields and labels to the millisecond values used by the seek callbacks.
 */
package com.zalbefen.jamhero.ui.jams

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalbefen.jamhero.data.remote.JamMemberPayload
import com.zalbefen.jamhero.data.remote.JamTrackPayload
import kotlin.math.roundToInt

/**
 * Integer division drops partial seconds, and negative input is clamped to zero. Minutes are never
 * folded into hours. Example: 125_400 ms gives totalSec 125, so min 2 and sec 5, and the result is
 * "2:05". An input of -1500 gives -1, which is clamped to 0 and shown as "0:00".
 */
fun formatJamTimeMs(ms: Long): String {
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val min = totalSec / 60
    val sec = totalSec % 60
    return "%d:%02d".format(min, sec)
}

/**
 * Turns user text into milliseconds, or null when it cannot be read. "m:ss" is split on the colon,
 * and any other text is taken as whole seconds. Example: "1:30" gives (60 + 30) * 1000 = 90_000,
 * and "45" gives 45_000. The seconds part has no range check, so "1:75" gives 135_000. Negative
 * numbers also parse, so callers must clamp the result, as the Go button in JamTimelineScrubber
 * does.
 */
fun parseJamTimeInput(input: String): Long? {
    val trimmed = input.trim()
    if (trimmed.isBlank()) return null
    if (':' in trimmed) {
        val parts = trimmed.split(":")
        // Input with more than one colon, such as "1:2:3", is rejected rather than read as hours.
        if (parts.size != 2) return null
        val min = parts[0].toIntOrNull() ?: return null
        val sec = parts[1].toIntOrNull() ?: return null
        // Multiplying by 60L widens to Long before the sum, so a large minute count cannot
        // overflow Int arithmetic.
        return (min * 60L + sec) * 1000L
    }
    // Anything that is not a whole number, such as "1.5" or "abc", makes toLongOrNull return null,
    // so the whole parse fails.
    return trimmed.toLongOrNull()?.let { it * 1000L }
}

/**
 * Draws one bottom-anchored bar per sample from left to right, plus a red dot at the top right
 * while recording. Bar height is the sample clamped to 0..1, scaled to 92% of the canvas height,
 * with a 4 px floor. An empty sample list draws only the label and, if recording, the dot.
 */
@Composable
fun JamLiveWaveform(
    samples: List<Float>,
    isRecording: Boolean,
    modifier: Modifier = Modifier,
    barColor: Color = MaterialTheme.colorScheme.primary
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = if (isRecording) "Live input" else "Waveform",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .padding(top = 8.dp)
            ) {
                // The floor of 1 keeps the width division below from dividing by zero when samples
                // is empty. The loop then simply draws nothing.
                val barCount = samples.size.coerceAtLeast(1)
                val gap = 2f
                // The canvas width minus the gaps is shared evenly among the bars. Example: 300 px
                // and 50 bars give (300 - 2 * 49) / 50 = 4.04 px per bar. Each bar is at least 2
                // px wide.
                val barWidth = ((size.width - gap * (barCount - 1)) / barCount).coerceAtLeast(2f)
                samples.forEachIndexed { i, sample ->
                    val barHeight = (sample.coerceIn(0f, 1f) * size.height * 0.92f).coerceAtLeast(4f)
                    val x = i * (barWidth + gap)
                    drawRoundRect(
                        color = barColor,
                        topLeft = Offset(x, size.height - barHeight),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(2f, 2f)
                    )
                }
                // An 8x8 rect with a corner radius of 4 renders as a circle, inset 10 px from the
                // right edge and 4 px from the top.
                if (isRecording) {
                    drawRoundRect(
                        color = Color(0xFFE53935),
                        topLeft = Offset(size.width - 10f, 4f),
                        size = Size(8f, 8f),
                        cornerRadius = CornerRadius(4f, 4f)
                    )
                }
            }
        }
    }
}

/** Peak waveform with played/unplayed progress. */
@Composable
fun PlaybackWaveform(
    samples: List<Float>,
    positionMs: Int,
    durationMs: Int,
    modifier: Modifier = Modifier,
    barColor: Color = MaterialTheme.colorScheme.primary,
    playedColor: Color = MaterialTheme.colorScheme.tertiary,
    onSeek: ((Int) -> Unit)? = null
) {
    // Non-null only while a drag is in progress. It then replaces positionMs for display, so the
    // played bars, the playhead and the time label follow the finger instead of the player.
    var scrubPositionMs by remember { mutableStateOf<Int?>(null) }
    val displayPositionMs = scrubPositionMs ?: positionMs
    // A zero or negative duration gives progress 0, which avoids a division by zero. Example:
    // 45_000 of 180_000 ms gives 0.25.
    val progress = if (durationMs > 0) {
        (displayPositionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }
    // Placeholder bars when no samples are available yet.
    val displaySamples = if (samples.isEmpty()) {
        // 72 placeholder bars repeat a five-step rise from 0.08 to 0.20, so the card keeps its
        // shape before real peaks arrive. Because displaySamples is never empty, barCount
        // below is never zero.
        List(72) { idx -> 0.08f + (idx % 5) * 0.03f }
    } else {
        samples
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .then(
                        if (onSeek != null && durationMs > 0) {
                            Modifier
                                .pointerInput(durationMs) {
                                    // A tap seeks at once. Example: a tap at x = 100 on a 400 px
                                    // canvas with durationMs 200_000 gives ratio 0.25 and seeks to
                                    // 50_000.
                                    detectTapGestures { offset ->
                                        val ratio = (offset.x / size.width).coerceIn(0f, 1f)
                                        onSeek((durationMs * ratio).toInt())
                                    }
                                }
                                .pointerInput(durationMs) {
                                    // Dragging only updates the local scrub position. onSeek runs
                                    // once, at drag end, with the last position, and the position
                                    // is then cleared so display returns to positionMs. A
                                    // cancelled drag clears it without seeking.
                                    detectDragGestures(
                                        onDragStart = { offset ->
                                            val ratio = (offset.x / size.width).coerceIn(0f, 1f)
                                            scrubPositionMs = (durationMs * ratio).toInt()
                                        },
                                        onDrag = { change, _ ->
                                            val ratio = (change.position.x / size.width).coerceIn(0f, 1f)
                                            scrubPositionMs = (durationMs * ratio).toInt()
                                            change.consume()
                                        },
                                        onDragEnd = {
                                            scrubPositionMs?.let(onSeek)
                                            scrubPositionMs = null
                                        },
                                        onDragCancel = { scrubPositionMs = null },
                                    )
                                }
                        } else {
                            Modifier
                        }
                    )
            ) {
                val barCount = displaySamples.size
                val gap = 2f
                // This uses the same width formula as JamLiveWaveform. The placeholder list
                // guarantees barCount is at least 1.
                val barWidth = ((size.width - gap * (barCount - 1)) / barCount).coerceAtLeast(2f)
                // playedBars is rounded from the progress fraction and counts the bars drawn as
                // played, so none is at progress 0. Example: 72 bars at 50% progress gives
                // playedBars 36, so bars 0 through 35 take the played colour.
                val playedBars = (barCount * progress).roundToInt()
                displaySamples.forEachIndexed { i, sample ->
                    val barHeight = (sample.coerceIn(0f, 1f) * size.height * 0.92f).coerceAtLeast(4f)
                    val x = i * (barWidth + gap)
                    drawRoundRect(
                        color = if (i < playedBars) playedColor else barColor.copy(alpha = 0.45f),
                        topLeft = Offset(x, size.height - barHeight),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(2f, 2f)
                    )
                }
                // The playhead is clamped so its 2 px line stays inside the canvas at full
                // progress. Example: width 400 and progress 1 put it at x = 398.
                val playheadX = (size.width * progress).coerceIn(0f, size.width - 2f)
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.9f),
                    topLeft = Offset(playheadX, 0f),
                    size = Size(2f, size.height),
                    cornerRadius = CornerRadius(1f, 1f)
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The left label uses displayPositionMs, so it shows the scrub time during a drag.
                // The right label shows the total duration.
                Text(formatJamTimeMs(displayPositionMs.toLong()), style = MaterialTheme.typography.labelSmall)
                Text(formatJamTimeMs(durationMs.toLong()), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Timeline scrubber for choosing the overdub start point. */
@Composable
fun JamTimelineScrubber(
    durationMs: Long,
    overdubOffsetMs: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // With no positive duration the scrubber renders nothing, so the ratio math below never sees a
    // zero duration.
    if (durationMs <= 0) return
    // Keyed on overdubOffsetMs, so any change of the offset passed in resets the field to its
    // formatted value and discards unsubmitted typing. If the offset stays the same, the typed
    // text is kept.
    var timeInput by remember(overdubOffsetMs) { mutableStateOf(formatJamTimeMs(overdubOffsetMs)) }

    Column(modifier = modifier) {
        Text("Overdub from", fontWeight = FontWeight.SemiBold)
        Text(
            "Drag the playhead or enter a time (m:ss). New takes start here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                    RoundedCornerShape(8.dp)
                )
                .pointerInput(durationMs) {
                    // Unlike PlaybackWaveform, both tap and drag report seeks immediately. The
                    // blue line moves only when the caller passes back a new overdubOffsetMs.
                    detectTapGestures { offset ->
                        val ratio = (offset.x / size.width).coerceIn(0f, 1f)
                        onSeek((durationMs * ratio).toLong())
                    }
                }
                .pointerInput(durationMs) {
                    detectDragGestures { change, _ ->
                        change.consume()
                        val ratio = (change.position.x / size.width).coerceIn(0f, 1f)
                        // This runs on every drag movement, so the caller receives a stream of
                        // seek calls while the finger moves.
                        onSeek((durationMs * ratio).toLong())
                    }
                }
        ) {
            Canvas(modifier = Modifier.matchParentSize()) {
                // The line position comes from the overdubOffsetMs prop, not from the touch point.
                // An offset beyond the duration pins the line to the right edge.
                val ratio = if (durationMs > 0) overdubOffsetMs.toFloat() / durationMs else 0f
                val x = size.width * ratio.coerceIn(0f, 1f)
                drawLine(
                    color = Color(0xFF42A5F5),
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 4f
                )
            }
            // This row is drawn over the canvas at the bottom and shows the start, the current
            // offset and the end.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(6.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("0:00", style = MaterialTheme.typography.labelSmall)
                Text(
                    formatJamTimeMs(overdubOffsetMs),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(formatJamTimeMs(durationMs), style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = timeInput,
                onValueChange = { timeInput = it },
                modifier = Modifier.weight(1f),
                label = { Text("Start time") },
                singleLine = true
            )
            OutlinedButton(
                onClick = {
                    parseJamTimeInput(timeInput)?.let { parsed ->
                        onSeek(parsed.coerceIn(0, durationMs))
                    }
                }
            ) {
                Text("Go")
            }
        }
    }
}

@Composable
fun JamPhaseBadge(phase: String?, status: String?) {
    // The idle phase is labelled by status: "live" means the room is open, and anything else reads
    // as the lobby. A null phase shows a dash, and an unknown phase is shown as its raw text,
    // uppercased below.
    val label = when (phase) {
        "idle" -> if (status == "live") "Room open" else "Lobby"
        "countdown" -> "Countdown"
        "armed" -> "Ready to record"
        "recording" -> "Recording"
        "stopped" -> "Take stopped"
        null -> "—"
        else -> phase
    }
    Text(
        text = label.uppercase(),
        modifier = Modifier
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = when (phase) {
            "recording" -> Color(0xFFE53935)
            "armed" -> MaterialTheme.colorScheme.tertiary
            "countdown" -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        },
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge
    )
}

@Composable
fun JamMemberStrip(
    members: List<JamMemberPayload>,
    tracks: List<JamTrackPayload>,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        members.forEach { member ->
            val track = tracks.firstOrNull { it.userId == member.userId }
            val status = track?.status ?: "pending"
            // Any status other than ready, recording or uploading, including pending, gets the
            // neutral outline colour.
            val dotColor = when (status) {
                "ready" -> Color(0xFF43A047)
                "recording" -> Color(0xFFE53935)
                "uploading" -> Color(0xFFFB8C00)
                else -> MaterialTheme.colorScheme.outline
            }
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(dotColor, RoundedCornerShape(4.dp))
                    )
                    Text(
                        member.nickname ?: "Musician",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
fun JamClickTrackControl(
    mode: String?,
    tempoBpm: Int?,
    isConductor: Boolean,
    busy: Boolean,
    onModeSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null mode counts as "off". A mode outside off, conductor and all is labelled off for
    // members, but on the conductor's row no button matches it, so all three choices stay
    // selectable.
    val current = mode ?: "off"
    val label = when (current) {
        "conductor" -> "Click — conductor only"
        "all" -> "Click — all members"
        else -> "Click track off"
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Click track", fontWeight = FontWeight.Bold)
        // The 120 BPM fallback only changes this text. No tempo value is passed to any callback.
        Text(
            "${tempoBpm ?: 120} BPM · synced to countdown. Use headphones so clicks don't hit the mic.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Only the conductor gets mode buttons. Other members see a read-only label.
        if (isConductor) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                listOf(
                    "off" to "Off",
                    "conductor" to "Conductor",
                    "all" to "All members"
                ).forEach { (value, text) ->
                    if (current == value) {
                        // The active mode is a disabled filled button whose click does nothing.
                        // The other choices are disabled while busy, so no new mode can be picked
                        // until the pending change finishes.
                        Button(onClick = { }, enabled = false) { Text(text) }
                    } else {
                        OutlinedButton(
                            onClick = { onModeSelected(value) },
                            enabled = !busy
                        ) { Text(text) }
                    }
                }
            }
        } else {
            Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun JamConductorTransport(
    phase: String?,
    status: String?,
    countdownSeconds: Int?,
    canOverdub: Boolean,
    onOpenRoom: () -> Unit,
    onPrepare: () -> Unit,
    onRecord: () -> Unit,
    onStop: () -> Unit,
    onOverdubRecord: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Conductor", fontWeight = FontWeight.Bold)
        // Each phase shows only the actions that fit it: opening the room, a countdown readout,
        // record, stop, or overdub and new take.
        when (phase) {
            "idle" -> {
                OutlinedButton(onClick = onOpenRoom, modifier = Modifier.fillMaxWidth()) { Text("Open room") }
                Text(
                    "Tell members the jam is starting. They can join and check levels.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            "countdown" -> {
                // When the remaining seconds are unknown, a generic prompt is shown instead of a
                // number.
                val countdownLabel = if (countdownSeconds != null) {
                    "Starting in $countdownSeconds…"
                } else {
                    "Get ready…"
                }
                Text(
                    countdownLabel,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            "armed" -> {
                Button(
                    onClick = onRecord,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Record") }
                Text(
                    "Everyone records together after the countdown.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            "recording" -> {
                Button(
                    onClick = onStop,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))
                ) { Text("Stop + mix") }
            }
            "stopped" -> {
                // Recording on top of the last take is offered only when the caller allows
                // overdubbing. A new take is always offered in this phase.
                if (canOverdub) {
                    Button(onClick = onOverdubRecord, modifier = Modifier.fillMaxWidth()) {
                        Text("Record on top")
                    }
                }
                OutlinedButton(onClick = onPrepare, modifier = Modifier.fillMaxWidth()) {
                    Text("New take")
                }
            }
            else -> {
                // A null or unknown phase falls here. Open room is shown unless the status is
                // already live, and Prepare is always shown.
                if (status != "live") {
                    OutlinedButton(onClick = onOpenRoom, modifier = Modifier.fillMaxWidth()) { Text("Open room") }
                }
                OutlinedButton(onClick = onPrepare, modifier = Modifier.fillMaxWidth()) { Text("Prepare") }
            }
        }
        // Together with the idle branch above, a live idle room shows both Open room and Prepare,
        // while a lobby shows only Open room.
        if (phase == "idle" && status == "live") {
            OutlinedButton(onClick = onPrepare, modifier = Modifier.fillMaxWidth()) { Text("Prepare") }
        }
    }
}

@Composable
fun JamRecordingHelp(
    isConductor: Boolean,
    canRecordDevice: Boolean = true
) {
    // The conductor text wins whatever canRecordDevice says. The listen-only text appears only for
    // a non-conductor whose device cannot record.
    val helpText = when {
        isConductor -> "Open room → Prepare → Record → Stop. In Soundbooth: upload stems, then Publish to session so all members can listen."
        canRecordDevice -> "Your phone records when the conductor starts the countdown. Stems upload to the conductor — not the public mix."
        else -> "Listen-only on this device. Use the Android app to record with the band."
    }
    Text(
        helpText,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}
