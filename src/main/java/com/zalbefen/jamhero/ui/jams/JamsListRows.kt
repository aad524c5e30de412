/*
 * Small composables that the jams list draws as its rows: section headers, fixed labels for the
 * create form, a loading row, empty-state messages and one card per session. The three headers all
 * go through SectionHeader, so they share one bold title style, and the two empty-state texts
 * share one muted, padded style. SessionItem builds its card text from the session itself and
 * reads the list's UI state only for the count of takes not yet uploaded. Tapping the card hands
 * the session and the two MutableState holders, which the caller owns, to SelectSessionAndRoom.
 */
package com.zalbefen.jamhero.ui.jams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalbefen.jamhero.data.remote.JamSessionPayload

// Rows and labels of the jams list (JamsScreen).

@Composable
internal fun SectionHeader(text: String) {
    // Padding sits only on top, so each header gets space above its title and none below it.
    Text(
        text,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp),
    )
}

@Composable
internal fun CreateButtonLabel() {
    Text("Create session")
}

@Composable
internal fun TitleLabel() {
    Text("Title")
}

@Composable
internal fun DescriptionLabel() {
    Text("Description (optional)")
}

@Composable
internal fun LoadingItem() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is fixed at 24 dp with a thin stroke so it sits in line with the text beside
        // it.
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        Text("Loading jam sessions…", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun OpenMicHeader() {
    SectionHeader("Open mic nights")
}

@Composable
internal fun InvitesHeader() {
    SectionHeader("Invites")
}

@Composable
internal fun SessionsHeader() {
    SectionHeader("Your sessions")
}

@Composable
internal fun NoSessionsItem() {
    Text(
        "No jam sessions yet. Create one, or accept an invite from a friend.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

@Composable
internal fun NoFilteredSessionsItem() {
    Text(
        "No sessions match this filter.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

/**
 * One of the user's sessions; a tap opens its room. Takes recorded on this phone and not yet
 * uploaded are counted on the card, so they are not forgotten.
 */
@Composable
internal fun SessionItem(
    session: JamSessionPayload,
    uiState: JamsUiState,
    selectedSessionId: MutableState<Int?>,
    route: MutableState<JamsRoute>,
) {
    // The click handler is remembered per session, so recompositions reuse one handler object. A
    // new one is built only when the session value changes.
    Card(
        onClick = remember(session) { SelectSessionAndRoom(session, selectedSessionId, route) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all the width left after the status badge, so a long
                // title wraps instead of pushing the badge off the card.
                Text(session.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // A null status shows as DRAFT. Only the exact lowercase value "live" gets the
                // primary colour, and any other status is muted; for example "live" shows LIVE in
                // primary, while null shows DRAFT muted.
                Text(
                    (session.status ?: "draft").uppercase(),
                    color = if (session.status == "live") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // A missing conductor or genre is dropped before joining, so a single value shows
            // alone with no stray separator. If both are missing, the line is empty.
            Text(
                listOfNotNull(session.conductorNickname, session.genre).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            session.scheduledAt?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
            // This line shows only when the map has an entry for this session's id; a session with
            // no entry gets no line at all.
            uiState.pendingUploadsBySession[session.id]?.let { count ->
                Text(
                    "$count take(s) on this phone not uploaded",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
