/*
 * Shows one session's soundbooth: takes still on this phone, the published session mix and server
 * tracks, with playback, per-track mix, trim, upload and export. SoundboothScreen gets a view
 * model keyed by session id, loads it on entry and stops playback and mix preview on exit. Rows
 * reach the view model only through TrackRowActions, which TrackRow passes on to GainSlider and
 * TrimEditor. Rename and delete first set a local state holder that shows a dialog, and reach the
 * view model only when confirmed. The controls a row offers depend on whether it has a server
 * track, whether it is the master, and the canEdit flag its section picks.
 */
package com.zalbefen.jamhero.ui.jams

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalbefen.jamhero.ui.theme.AppScreen
import kotlin.math.roundToInt

/** Soundbooth of one session: its takes and tracks, their mix, upload, the session mix and export. */
@Composable
fun SoundboothScreen(sessionId: Int, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as Application
    // The key includes the session id, so each session keeps separate soundbooth state.
    val viewModel: SoundboothViewModel = viewModel(
        key = "soundbooth_$sessionId",
        factory = SoundboothViewModelFactory(app, sessionId),
    )
    val state by viewModel.uiState.collectAsState()
    val uriHandler = LocalUriHandler.current
    BackHandler(onBack = onBack)

    // Reloaded on every visit: takes may have been recorded in the room since the last one.
    LaunchedEffect(viewModel) { viewModel.load() }
    // Leaving the screen stops both single-track playback and the mix preview, so no audio keeps
    // playing after the screen is gone.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.stopPlayback()
            viewModel.stopMixPreview()
        }
    }

    // Each holder keeps the track awaiting rename or delete confirmation, and a non-null value
    // shows the matching dialog. This state lives in the composition, not in the view model.
    var renaming by remember { mutableStateOf<SoundboothTrackItem?>(null) }
    var deleting by remember { mutableStateOf<SoundboothTrackItem?>(null) }
    // The dialog is closed before renameTrack is called, so it disappears whatever the rename's
    // outcome.
    renaming?.let { item ->
        RenameDialog(
            item = item,
            onDismiss = { renaming = null },
            onRename = { label ->
                renaming = null
                viewModel.renameTrack(item, label)
            },
        )
    }
    // The warning depends on where the item lives: a phone take is removed from the device, and
    // anything else is removed from the session.
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete ${item.title}?") },
            text = {
                Text(if (item.source == SoundboothTrackSource.PHONE) "The recording is removed from this phone." else "The track is removed from the session.")
            },
            confirmButton = {
                Button(onClick = { deleting = null; viewModel.deleteTrack(item) }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }

    // Method references bind to this view model. Rename and delete only set the local holders, so
    // the dialogs above ask first. The object is rebuilt on every recomposition.
    val rowActions = TrackRowActions(
        onPlay = viewModel::togglePlayback,
        onSelect = viewModel::selectTrack,
        onMute = viewModel::toggleMute,
        onSolo = viewModel::toggleSolo,
        onGain = viewModel::setTrackGain,
        onRename = { renaming = it },
        onDelete = { deleting = it },
        onPublish = viewModel::publishMaster,
        onTrim = viewModel::setTrim,
        onSaveTrim = viewModel::saveTrim,
    )

    AppScreen(scrollable = true) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Column(Modifier.weight(1f)) {
                Text("Soundbooth", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                state.session?.title?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Refresh reruns the same load used on entry and is blocked while one runs.
            TextButton(onClick = viewModel::load, enabled = !state.isLoading) { Text("Refresh") }
        }
        if (state.isLoading || state.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
        // Error, server error, message and sync note each show on their own line when set, and
        // several can show at once.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 4.dp)) }
        state.serverError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 4.dp)) }
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 4.dp)) }
        state.trackSyncNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        // The player card appears only while something is active. Its button calls togglePlayback
        // with the same item and is labelled by playbackPaused.
        state.activePlayback?.let { item ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text("Playing: ${item.title}", fontWeight = FontWeight.SemiBold)
                    PlaybackWaveform(
                        samples = state.playbackWaveform,
                        positionMs = state.playbackPositionMs,
                        durationMs = state.playbackDurationMs,
                        onSeek = viewModel::seekPlayback,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { viewModel.togglePlayback(item) }) {
                            Text(if (state.playbackPaused) "Resume" else "Pause")
                        }
                        OutlinedButton(onClick = viewModel::stopPlayback) { Text("Stop") }
                    }
                }
            }
        }

        Text("On this phone", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        if (state.localTracks.isEmpty()) {
            Text("No takes waiting on this phone.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Phone takes are always drawn with canEdit set to true.
        state.localTracks.forEach { item -> TrackRow(item, state, canEdit = true, actions = rowActions) }
        // The upload button shows only when the count is above zero, and it names how many takes
        // will go.
        if (state.pendingUploadCount > 0) {
            Button(
                onClick = viewModel::uploadPhoneTakes,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            ) {
                Text("Upload ${state.pendingUploadCount} take(s)")
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text("Session mix", fontWeight = FontWeight.Bold)
        val master = state.publishedMaster
        if (master == null) {
            Text(
                if (state.isConductor) "Not published yet: publish a take as the session mix." else "The conductor hasn't published the session mix yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // The published mix is editable only by the conductor.
            TrackRow(master, state, canEdit = state.isConductor, actions = rowActions)
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text("On the server", fontWeight = FontWeight.Bold)
        // The empty message is held back while loading so it does not show before the list
        // arrives.
        if (state.serverTracks.isEmpty() && !state.isLoading) {
            Text("No tracks uploaded yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        state.serverTracks.forEach { item ->
            val canEdit = state.isConductor || item.serverTrack?.userId == state.currentUserId
            TrackRow(item, state, canEdit = canEdit, actions = rowActions)
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(
                onClick = viewModel::toggleMixPreview,
                enabled = state.mixPreviewPlaying || !state.busy,
                modifier = Modifier.weight(1f),
            ) {
                Text(if (state.mixPreviewPlaying) "Stop preview" else "Preview mix")
            }
            OutlinedButton(onClick = viewModel::exportSession, enabled = !state.busy, modifier = Modifier.weight(1f)) {
                Text("Export session")
            }
        }
        // The download button appears once an export URL is set, and it opens that URL with the
        // platform URI handler.
        state.exportUrl?.let { url ->
            TextButton(onClick = { uriHandler.openUri(url) }) { Text("Download export") }
        }
    }
}

/** What a track row can ask of the view model. */
private class TrackRowActions(
    val onPlay: (SoundboothTrackItem) -> Unit,
    val onSelect: (SoundboothTrackItem) -> Unit,
    val onMute: (SoundboothTrackItem) -> Unit,
    val onSolo: (SoundboothTrackItem) -> Unit,
    val onGain: (SoundboothTrackItem, Float) -> Unit,
    val onRename: (SoundboothTrackItem) -> Unit,
    val onDelete: (SoundboothTrackItem) -> Unit,
    val onPublish: (SoundboothTrackItem) -> Unit,
    val onTrim: (Float, Float) -> Unit,
    val onSaveTrim: () -> Unit,
)

/**
 * Draws one card per track: title, details and a play control. After that come mix, edit and trim
 * controls, gated by canEdit and by whether the item has a server track or is the master.
 */
@Composable
private fun TrackRow(
    item: SoundboothTrackItem,
    state: SoundboothUiState,
    canEdit: Boolean,
    actions: TrackRowActions,
) {
    val track = item.serverTrack
    Card(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.title, fontWeight = FontWeight.SemiBold)
                    // Subtitle and formatted duration are joined only when present; with neither,
                    // no detail line is drawn.
                    val details = listOfNotNull(item.subtitle, item.durationMs?.let { formatJamTimeMs(it.toLong()) })
                    if (details.isNotEmpty()) {
                        Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // While this item's audio is loading, a spinner replaces the play button, so the
                // button can't be tapped until loading ends.
                if (state.playbackLoadingTrackKey == item.key) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    // Pause shows only for the item that is playing and not paused. Tapping calls
                    // onPlay in either case.
                    val playing = state.playingTrackKey == item.key && !state.playbackPaused
                    IconButton(onClick = { actions.onPlay(item) }) {
                        Icon(
                            if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (playing) "Pause ${item.title}" else "Play ${item.title}",
                        )
                    }
                }
            }
            // Mute, solo and gain exist only for server tracks that are not the master, because
            // phone takes have no server mix fields.
            if (track != null && !item.isMaster) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // mixMuted and mixSolo are nullable, and only true counts as selected.
                    FilterChip(selected = track.mixMuted == true, onClick = { actions.onMute(item) }, enabled = canEdit, label = { Text("Mute") })
                    FilterChip(selected = track.mixSolo == true, onClick = { actions.onSolo(item) }, enabled = canEdit, label = { Text("Solo") })
                    // The sync offset is shown only when positive; zero or null hides it.
                    track.syncOffsetMs?.takeIf { it > 0 }?.let {
                        Text("starts at ${formatJamTimeMs(it.toLong())}", style = MaterialTheme.typography.labelSmall)
                    }
                }
                GainSlider(item, enabled = canEdit, onGain = actions.onGain)
            }
            if (canEdit) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Trim needs a server track, so phone takes never offer it.
                    if (track != null) {
                        TextButton(onClick = { actions.onSelect(item) }) {
                            Text(if (state.selectedTrackKey == item.key) "Close trim" else "Trim")
                        }
                    }
                    // The master can't be renamed or published as the mix, but it can still be
                    // trimmed and deleted.
                    if (!item.isMaster) TextButton(onClick = { actions.onRename(item) }) { Text("Rename") }
                    TextButton(onClick = { actions.onDelete(item) }) { Text("Delete") }
                    if (state.isConductor && !item.isMaster) {
                        TextButton(onClick = { actions.onPublish(item) }, enabled = !state.busy) { Text("Publish as mix") }
                    }
                }
            }
            // Only the row whose key matches selectedTrackKey shows the trim editor, so at most
            // one is open.
            if (state.selectedTrackKey == item.key) {
                TrimEditor(state, onTrim = actions.onTrim, onSave = actions.onSaveTrim)
            }
        }
    }
}

/** Gain from -24 to +12 dB; the server is told once the thumb is let go. */
@Composable
private fun GainSlider(item: SoundboothTrackItem, enabled: Boolean, onGain: (SoundboothTrackItem, Float) -> Unit) {
    // A track with no saved gain starts at 0 dB.
    val saved = item.serverTrack?.mixGainDb ?: 0f
    // The state is keyed on the item and its saved value, so a new server value resets the thumb,
    // while drags in between stay local.
    var gain by remember(item.key, saved) { mutableFloatStateOf(saved) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // %+.0f always prints a sign and no decimals: 4 gives "+4 dB", -6 gives "-6 dB" and 0
        // gives "+0 dB".
        Text("Gain %+.0f dB".format(gain), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 8.dp))
        // Drags snap to whole dB, so 3.6 becomes 4. onGain runs only on release, and only if the
        // value differs from the saved one, so dragging back to the start sends nothing.
        Slider(
            value = gain,
            onValueChange = { gain = it.roundToInt().toFloat() },
            onValueChangeFinished = { if (gain != saved) onGain(item, gain) },
            valueRange = -24f..12f,
            enabled = enabled,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Shows a range slider over the selected track's length. Drags report raw start and end through
 * onTrim, and only the Save button calls onSave.
 */
@Composable
private fun TrimEditor(state: SoundboothUiState, onTrim: (Float, Float) -> Unit, onSave: () -> Unit) {
    val duration = state.selectedTrackDurationMs
    // While the duration is being measured only a note shows. A zero or negative duration draws
    // nothing, because the slider needs a positive range.
    if (state.trimDurationLoading) {
        Text("Measuring the track…", style = MaterialTheme.typography.bodySmall)
        return
    }
    if (duration <= 0) return
    Column {
        Text(
            "Play from ${formatJamTimeMs(state.trimStartMs.toLong())} to ${formatJamTimeMs(state.trimEndMs.toLong())}",
            style = MaterialTheme.typography.bodySmall,
        )
        // The slider is driven entirely by trimStartMs and trimEndMs from state, so it moves only
        // as far as onTrim updates that state.
        RangeSlider(
            value = state.trimStartMs..state.trimEndMs,
            onValueChange = { range -> onTrim(range.start, range.endInclusive) },
            valueRange = 0f..duration.toFloat(),
        )
        OutlinedButton(onClick = onSave, enabled = !state.busy) { Text("Save trim") }
    }
}

@Composable
private fun RenameDialog(item: SoundboothTrackItem, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    // The text starts as the server take label, or the title when there is none. It is remembered
    // per item key, so opening the dialog for another item resets it.
    var label by remember(item.key) { mutableStateOf(item.serverTrack?.takeLabel ?: item.title) }
    // Input is cut to 80 characters as typed, and Save is disabled for blank text. The label is
    // passed on exactly as typed, without trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rename take") },
        text = {
            OutlinedTextField(value = label, onValueChange = { label = it.take(80) }, singleLine = true, label = { Text("Name") })
        },
        confirmButton = { Button(onClick = { onRename(label) }, enabled = label.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
