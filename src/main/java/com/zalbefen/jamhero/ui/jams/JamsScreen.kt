/*
 * Shows the jam sessions list with its create form, and swaps it for a session room, soundbooth or
 * song builder according to a local route value. The view model's state is collected here and
 * drives every part of the screen, while user actions go back to the view model through method
 * references. Two effects move into the room: one for a session id passed in by the caller and one
 * for an id the view model reports after creating a session. The route and selected session id are
 * shared by the list items and the sub-screens, and a sub-screen is drawn only while an id is
 * selected.
 */
package com.zalbefen.jamhero.ui.jams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalbefen.jamhero.ui.components.CompactFilterChip
import com.zalbefen.jamhero.ui.components.DropdownField
import com.zalbefen.jamhero.ui.subscription.UpgradeDialog
import com.zalbefen.jamhero.ui.theme.AppScreen

/**
 * A positive openSessionId opens that session's room once, and onSessionOpened then lets the
 * caller clear it. The default view model comes from viewModel(), so it is scoped to the current
 * view model store owner, not to this composition.
 */
@Composable
fun JamsScreen(
    openSessionId: Int? = null,
    onSessionOpened: () -> Unit = {},
    viewModel: JamsViewModel = viewModel(),
) {
    // Each new state the view model emits recomposes the screen with the fresh values.
    val uiState by viewModel.uiState.collectAsState()
    // Navigation lives in plain remember state, not saved state. A configuration change or process
    // restart returns the screen to the list with no session selected. The state objects are held
    // as well as read through delegates, because the list items' tap handlers write them.
    val routeState = remember { mutableStateOf(JamsRoute.List) }
    var route by routeState
    val selectedSessionIdState = remember { mutableStateOf<Int?>(null) }
    var selectedSessionId by selectedSessionIdState

    // Keyed on Unit, so load runs once when the screen enters composition, not on recomposition.
    // It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // Keyed on openSessionId, so it reruns only when that value changes. Null, zero and negative
    // ids are ignored. For example, 42 selects session 42, switches to the room and calls
    // onSessionOpened; if the caller then resets the value to null, the effect reruns and does
    // nothing.
    LaunchedEffect(openSessionId) {
        if (openSessionId != null && openSessionId > 0) {
            selectedSessionId = openSessionId
            route = JamsRoute.Room
            onSessionOpened()
        }
    }

    // Same pattern for a newly created session. The effect reruns only when createdSessionId
    // changes, and consumeCreatedSessionNavigation is called after the route switch so the view
    // model learns that the navigation has been done.
    LaunchedEffect(uiState.createdSessionId) {
        val id = uiState.createdSessionId
        if (id != null && id > 0) {
            selectedSessionId = id
            route = JamsRoute.Room
            viewModel.consumeCreatedSessionNavigation()
        }
    }

    // The dialog sits outside the route switch, so it can show above any route. Both dismiss and
    // upgrade go to dismissUpgrade. The trial callback is null unless a trial is available.
    if (uiState.showUpgradeDialog) {
        UpgradeDialog(
            message = uiState.upgradeMessage ?: "",
            onDismiss = viewModel::dismissUpgrade,
            onUpgrade = viewModel::dismissUpgrade,
            onStartTrial = if (uiState.trialAvailable) viewModel::startTrial else null,
            trialAvailable = uiState.trialAvailable,
        )
    }

    when (route) {
        JamsRoute.List -> {
            // With scrollable set to false, the LazyColumn below does its own scrolling, and
            // weight(1f) lets it take the height left in the screen's content.
            AppScreen(
                scrollable = false,
            ) {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        SectionHeader("Jam Sessions")
                    }
                    // The message and error rows are added only when their values are non-null, so
                    // either one, both or neither may appear.
                    uiState.message?.let { item { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp)) } }
                    uiState.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) } }
                    item {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Button(
                                onClick = viewModel::toggleCreate,
                                modifier = Modifier.weight(1f),
                            ) {
                                // The same button opens and closes the form, and its label follows
                                // showCreate.
                                Text(if (uiState.showCreate) "Cancel" else "Create Jam Session")
                            }
                            // This shortcut starts a solo session without opening the form. It is
                            // shown only to pro users while the form is hidden, so it never sits
                            // beside the submit button inside the form.
                            if (!uiState.showCreate && uiState.isPro) {
                                Button(
                                    onClick = remember(viewModel) { JamsCreateSolo(viewModel) },
                                    modifier = Modifier.weight(1f),
                                ) {
                                    Text("Start solo session")
                                }
                            }
                        }
                    }
                    // The whole create form is one lazy item, so it is composed and laid out as a
                    // single block.
                    if (uiState.showCreate) {
                        item {
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = uiState.title,
                                onValueChange = viewModel::setTitle,
                                label = { TitleLabel() },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            DropdownField("Genre", uiState.genre, uiState.genres, viewModel::setGenre)
                            Spacer(Modifier.height(8.dp))
                            JamDateTimePickerField(
                                label = "Pick date & time",
                                value = uiState.scheduledAt,
                                onValueChange = viewModel::setScheduledAt,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The picker reports a name with latitude and longitude, and all three
                            // are forwarded together.
                            JamLocationPickerField(
                                label = "Pick location",
                                value = uiState.locationName,
                                onValueChange = { name, lat, lng -> viewModel.setLocation(name, lat, lng) },
                            )
                            Spacer(Modifier.height(8.dp))
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(
                                    checked = uiState.openMic,
                                    onCheckedChange = viewModel::setOpenMic,
                                )
                                Column {
                                    Text(
                                        "Open mic night",
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        "Anyone on JamHero can join without an invite. Public location required.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            Text("Invite friends (optional)", fontWeight = FontWeight.SemiBold)
                            // With no invitable friends, a hint is shown in place of the
                            // checklist.
                            if (uiState.invitableFriends.isEmpty()) {
                                Text(
                                    "Match musicians on Discover to invite them.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(vertical = 4.dp),
                                )
                            } else {
                                // Both the whole row and its checkbox call toggleInviteFriend. The
                                // checkbox's new value is ignored, and the checked state is read
                                // back from selectedInviteIds, so the view model's set is the
                                // single source of truth.
                                uiState.invitableFriends.forEach { friend ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                viewModel.toggleInviteFriend(friend.userId)
                                            },
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Checkbox(
                                            checked = friend.userId in uiState.selectedInviteIds,
                                            onCheckedChange = {
                                                viewModel.toggleInviteFriend(friend.userId)
                                            },
                                        )
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(friend.nickname, fontWeight = FontWeight.Medium)
                                            Text(
                                                friend.primaryInstrument ?: "",
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = uiState.description,
                                onValueChange = viewModel::setDescription,
                                label = { DescriptionLabel() },
                                modifier = Modifier.fillMaxWidth(),
                                minLines = 2,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The form's field values are already in the view model through the
                            // setters above, so create takes no arguments.
                            Button(onClick = viewModel::create, modifier = Modifier.fillMaxWidth()) {
                                CreateButtonLabel()
                            }
                        }
                    }
                    // While loading, one loading item replaces the open mic, invite and session
                    // sections.
                    if (uiState.isLoading) {
                        item { LoadingItem() }
                    } else {
                        val openMicSessions = uiState.openMicSessions
                        if (openMicSessions.isNotEmpty()) {
                            item { OpenMicHeader() }
                            // Items are built by index over a local snapshot of the list, so each
                            // index refers to the same list the count came from.
                            items(openMicSessions.size) { index ->
                                OpenMicSessionItem(openMicSessions[index], viewModel, selectedSessionIdState, routeState)
                            }
                        }
                        val invites = uiState.invites
                        if (invites.isNotEmpty()) {
                            item { InvitesHeader() }
                            items(invites.size) { index ->
                                InviteItem(invites[index], viewModel)
                            }
                        }
                        item { SessionsHeader() }
                        item {
                            // The chip works with labels, so the chosen label is mapped back to
                            // its filter entry. A label with no matching entry is ignored, and if
                            // two entries shared a label, the first would win.
                            CompactFilterChip(
                                label = "Show",
                                selected = uiState.statusFilter.label,
                                options = JamSessionStatusFilter.entries.map { it.label },
                                onSelected = { label ->
                                    JamSessionStatusFilter.entries.firstOrNull { it.label == label }
                                        ?.let(viewModel::setStatusFilter)
                                },
                            )
                            // The count compares the filtered list with the full list, for example
                            // "3 of 10 sessions", and is hidden when there are no sessions at all.
                            if (uiState.sessions.isNotEmpty()) {
                                Text(
                                    text = "${uiState.filteredSessions.size} of ${uiState.sessions.size} sessions",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                        val sessions = uiState.filteredSessions
                        // Two empty cases are kept apart: no sessions exist at all, or sessions
                        // exist but the current filter hides every one of them.
                        if (uiState.sessions.isEmpty()) {
                            item { NoSessionsItem() }
                        } else if (sessions.isEmpty()) {
                            item { NoFilteredSessionsItem() }
                        } else {
                            // The selection and route states are passed down, so tapping an item
                            // selects its session and opens the room.
                            items(sessions.size) { index ->
                                SessionItem(sessions[index], uiState, selectedSessionIdState, routeState)
                            }
                        }
                    }
                }
            }
        }

        JamsRoute.Room -> {
            // If no session is selected, the room route draws nothing. Back clears both the route
            // and the selection, so the list starts with nothing selected.
            selectedSessionId?.let { sessionId ->
                JamRoomScreen(
                    sessionId = sessionId,
                    onBack = { route = JamsRoute.List; selectedSessionId = null },
                    onOpenSoundbooth = {
                        selectedSessionId = sessionId
                        route = JamsRoute.Soundbooth
                    },
                    onOpenSongBuilder = {
                        selectedSessionId = sessionId
                        route = JamsRoute.SongBuilder
                    },
                )
            }
        }

        // Back from the soundbooth returns to the room and keeps the selected id, so the same
        // session's room reopens.
        JamsRoute.Soundbooth -> {
            selectedSessionId?.let { sessionId ->
                SoundboothScreen(sessionId = sessionId, onBack = { route = JamsRoute.Room })
            }
        }

        // Like the soundbooth, the song builder needs a selected id, and its back action returns
        // to that session's room.
        JamsRoute.SongBuilder -> {
            selectedSessionId?.let { sessionId ->
                SongBuilderScreen(sessionId = sessionId, onBack = { route = JamsRoute.Room })
            }
        }
    }
}
