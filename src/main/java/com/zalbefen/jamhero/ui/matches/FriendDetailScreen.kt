/*
 * Two Compose screens for one friend: a profile view and a chat. Each screen gets its own
 * ViewModel through `provideFactory`, keyed by the friend's id. It collects that ViewModel's
 * `uiState` as Compose state and sends user actions back as ViewModel calls. The profile screen
 * loads data once per friend id and renders a loading, error or profile branch. It opens a
 * collaborate dialog driven entirely by ViewModel flags, and plays audio samples through a
 * `TrackAudioPlayer` that it owns and stops when it leaves the composition. The chat screen calls
 * `startPolling`, scrolls to the newest message when the count changes, and gates input on the
 * send quota.
 */
package com.zalbefen.jamhero.ui.matches

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalbefen.jamhero.jam.audio.TrackAudioPlayer
import com.zalbefen.jamhero.maps.MapsDirections
import com.zalbefen.jamhero.ui.theme.AppScreen

/**
 * Shows one friend's profile and actions. `onOpenChat` and `onBack` are left to the caller's
 * navigation.
 */
@Composable
fun FriendDetailScreen(
    friendUserId: Int,
    onBack: () -> Unit,
    onOpenChat: () -> Unit,
) {
    // The factory takes an `Application`, so the current context is narrowed to its application
    // context before building it.
    val app = LocalContext.current.applicationContext as Application
    val factory = FriendDetailViewModel.provideFactory(app, friendUserId)
    // The key makes each friend id its own ViewModel entry, for example "friend-7". Without it,
    // `viewModel()` would hand back the instance already stored for this class, even when it was
    // built for another friend.
    val viewModel: FriendDetailViewModel = viewModel(key = "friend-$friendUserId", factory = factory)
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The player is remembered against the coroutine scope, so it is rebuilt only if that scope
    // changes, not on every recomposition.
    val audioPlayer = remember(scope) { TrackAudioPlayer(scope) }
    // Holds the id of the media item the player was last started for. Null means no item is marked
    // as playing.
    var playingAudioId by remember { mutableStateOf<Int?>(null) }
    // Stops playback when the screen leaves the composition, so audio does not go on after
    // navigating away.
    DisposableEffect(audioPlayer) {
        onDispose { audioPlayer.stop() }
    }

    // `load` runs on first composition and again only when `friendUserId` changes, not on each
    // recomposition.
    LaunchedEffect(friendUserId) {
        viewModel.load()
    }

    // Visibility comes only from `showCollaborateDialog`. Dismissing and Close both call
    // `closeCollaborateDialog`, so the ViewModel stays the single source of that flag.
    if (state.showCollaborateDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.closeCollaborateDialog() },
            confirmButton = {
                TextButton(onClick = { viewModel.closeCollaborateDialog() }) {
                    Text("Close")
                }
            },
            title = { Text("Collaborate") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.collaborateSessions.isEmpty()) {
                        Text("You have no active jam sessions where you are the conductor. Create one from Jams first.")
                    } else {
                        // With no loaded friend, the nickname falls back to empty text rather than
                        // "null".
                        Text("Pick a session to invite ${state.friend?.nickname ?: ""}:")
                        state.collaborateSessions.forEach { s ->
                            OutlinedButton(
                                onClick = { viewModel.inviteToSession(s.id) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !state.collaborateBusy,
                            ) {
                                Text(s.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            },
        )
    }

    // Photos and audio samples can run past the screen, so the profile scrolls.
    AppScreen(scrollable = true) {
        OutlinedButton(onClick = onBack, modifier = Modifier.padding(bottom = 8.dp)) {
            Text("Back")
        }
        when {
            // Branch order sets priority: loading wins over error, and error wins over profile.
            // With no friend, no error and not loading, only the Back button shows.
            state.isLoading -> CircularProgressIndicator()
            state.error != null -> Text(
                state.error ?: "",
                color = MaterialTheme.colorScheme.error,
            )
            state.friend != null -> {
                val f = state.friend!!
                Text(
                    f.nickname,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Joins the instruments, for example "Guitar" and "Bass" give "Guitar / Bass". A
                // blank or null secondary gives just "Guitar".
                val instruments = buildString {
                    append(f.primaryInstrument)
                    f.secondaryInstrument?.takeIf { it.isNotBlank() }?.let { append(" / $it") }
                }
                // Capitalises only the first letter of the level, so "intermediate" shows as
                // "Intermediate".
                Text(
                    "$instruments · ${f.preferredGenre} · ${f.musicianshipLevel.replaceFirstChar { it.uppercase() }}",
                )
                f.bio?.takeIf { it.isNotBlank() }?.let { bio ->
                    Text(bio, modifier = Modifier.padding(vertical = 8.dp))
                }
                Text("Hero points: ${f.heroPoints}")
                // The coordinate line needs both latitude and longitude. A location with only a
                // directions URL shows no coordinates.
                f.location?.let { loc ->
                    if (loc.latitude != null && loc.longitude != null) {
                        Text("Location: ${loc.latitude}, ${loc.longitude}")
                    }
                }

                state.collaborateMessage?.let { msg ->
                    Text(
                        msg,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(onClick = onOpenChat, modifier = Modifier.fillMaxWidth()) {
                        Text("Submit message / Chat")
                    }
                    val loc = f.location
                    // The directions button appears when a directions URL exists or both
                    // coordinates do. The whole location object goes to
                    // `MapsDirections.openFromLocationPayload`.
                    if (loc != null && (loc.directionsUrl != null || (loc.latitude != null && loc.longitude != null))) {
                        OutlinedButton(
                            onClick = { MapsDirections.openFromLocationPayload(context, loc) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Navigate in Google Maps")
                        }
                    }
                    // Enabled only when at least one session is available. The label says why it
                    // is disabled.
                    OutlinedButton(
                        onClick = { viewModel.openCollaborateDialog() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.collaborateSessions.isNotEmpty(),
                    ) {
                        Text(
                            if (state.collaborateSessions.isEmpty()) "Collaborate (no sessions)"
                            else "Collaborate — invite to jam",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // Null media counts as an empty list. Only items typed "photo" with a non-blank
                // URL are kept.
                val photos = f.media.orEmpty().filter { it.mediaType == "photo" && !it.url.isNullOrBlank() }
                if (photos.isNotEmpty()) {
                    Text(
                        "Photos",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Lays photos out three per row, so 7 photos give rows of 3, 3 and 1. Because
                    // each image has `weight(1f)`, a lone photo in the last row stretches to the
                    // full width.
                    photos.chunked(3).forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { item ->
                                AsyncImage(
                                    model = item.url,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(96.dp)
                                        .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                    }
                }

                // Audio items use the same filter as photos but with the "audio" type.
                val audioItems = f.media.orEmpty().filter { it.mediaType == "audio" && !it.url.isNullOrBlank() }
                audioItems.forEach { item ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(item.caption ?: "Audio sample", fontWeight = FontWeight.SemiBold)
                        OutlinedButton(
                            onClick = {
                                val url = item.url ?: return@OutlinedButton
                                val isPlayingThis = playingAudioId == item.id && audioPlayer.isPlaying
                                if (isPlayingThis) {
                                    audioPlayer.stop()
                                    playingAudioId = null
                                } else {
                                    playingAudioId = item.id
                                    // The completion callback clears the mark, so the button goes
                                    // back to "Play" once the sample ends.
                                    audioPlayer.playUrl(url) {
                                        playingAudioId = null
                                    }
                                }
                            },
                        ) {
                            // The label repeats the click test. A marked item whose player has
                            // stopped still reads "Play".
                            val isPlayingThis = playingAudioId == item.id && audioPlayer.isPlaying
                            Text(if (isPlayingThis) "Stop" else "Play")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a chat with one friend, with a scrolling message list above a draft field and a Send
 * button.
 */
@Composable
fun FriendChatScreen(
    friendUserId: Int,
    onBack: () -> Unit,
) {
    val app = LocalContext.current.applicationContext as Application
    val factory = FriendChatViewModel.provideFactory(app, friendUserId)
    // The "chat-" prefix keeps this ViewModel separate from the profile's "friend-" entry for the
    // same friend id.
    val viewModel: FriendChatViewModel = viewModel(key = "chat-$friendUserId", factory = factory)
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()

    LaunchedEffect(friendUserId) {
        // Called once per friend id. Later updates reach the screen only through `uiState`.
        viewModel.startPolling()
    }
    // Keyed on the message count, so it scrolls when messages are added or removed but not when a
    // message changes in place. For example, 5 messages scroll to index 4.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) {
            listState.animateScrollToItem(state.messages.lastIndex)
        }
    }

    AppScreen {
        OutlinedButton(onClick = onBack, modifier = Modifier.padding(bottom = 8.dp)) {
            Text("Back")
        }
        Text(
            "Chat",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        val quota = state.quota
        // The banner shows only for non-pro users who cannot send. Disabling the input below
        // checks `canSend` alone, whatever `isPro` is.
        if (quota != null && !quota.isPro && !quota.canSend) {
            Text(
                "Daily message limit reached.",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        // The list takes `weight(1f)` inside a full-size column, so it fills the height left over
        // and the input row stays at the bottom.
        Column(Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The spinner shows only while nothing has loaded yet, so later refreshes do not
                // push it above existing messages.
                if (state.isLoading && state.messages.isEmpty()) {
                    item { CircularProgressIndicator() }
                }
                // Keying by message id keeps each row's identity stable as polling replaces the
                // list.
                items(state.messages, key = { it.id }) { msg ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            // isMine may be absent; in a two-person chat, not the friend's means mine.
                            color = if (msg.isMine ?: (msg.senderUserId != friendUserId)) {
                                MaterialTheme.colorScheme.primaryContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceContainerHighest
                            },
                            modifier = Modifier.fillMaxWidth(0.85f),
                        ) {
                            Text(
                                msg.body,
                                modifier = Modifier.padding(10.dp),
                            )
                        }
                    }
                }
            }
            state.error?.let { err ->
                Text(err, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 4.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Disabled only when a quota is known and forbids sending. A null quota leaves the
                // field enabled.
                OutlinedTextField(
                    value = state.draft,
                    onValueChange = viewModel::setDraft,
                    modifier = Modifier.weight(1f),
                    enabled = !(quota != null && !quota.canSend),
                    placeholder = { Text("Message…") },
                    maxLines = 4,
                )
                // Send needs three things: no send in flight, a non-blank draft and a quota that
                // allows it. A draft of only spaces keeps it disabled.
                Button(
                    onClick = viewModel::send,
                    enabled = !state.isSending && state.draft.isNotBlank() && !(quota != null && !quota.canSend),
                ) {
                    // Shows an ellipsis while a send is in progress, matching the disabled state
                    // from `isSending`.
                    Text(if (state.isSending) "…" else "Send")
                }
            }
        }
    }
}
