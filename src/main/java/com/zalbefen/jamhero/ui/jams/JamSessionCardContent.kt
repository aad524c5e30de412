package com.zalbefen.jamhero.ui.jams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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

/**
 * Card body for one jam session; Open writes selectedSessionId and route directly, while Join
 * opens the room through the callback the view model calls once the join is done.
 */
@Composable
private fun JamSessionCardContent(
    payload: JamSessionPayload,
    viewModel: JamsViewModel,
    selectedSessionId: MutableState<Int?>,
    route: MutableState<JamsRoute>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(payload.title, fontWeight = FontWeight.Bold)
            if (payload.status == "live") Text("LIVE", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        // A missing nickname or genre becomes an empty string, leaving a bare separator rather
        // than dropping the line.
        Text("${payload.conductorNickname.orEmpty()} · ${payload.genre.orEmpty()}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Blank location names are skipped so no empty text row takes space.
        payload.locationName?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        payload.scheduledAt?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
        payload.distanceKm?.let { Text("$it km away", style = MaterialTheme.typography.labelSmall) }
        payload.participantCount?.let { Text("$it joined", style = MaterialTheme.typography.labelSmall) }
        Spacer(Modifier.height(8.dp))
        // Joined and hosting take precedence over canJoin, so a member of a full session still
        // gets Open.
        if (payload.joinStatus == "joined" || payload.joinStatus == "hosting") {
            // Already part of the session: open its room
            Button(onClick = remember(payload) { SelectSessionAndRoom(payload, selectedSessionId, route) }, modifier = Modifier.fillMaxWidth()) { Text("Open") }
        } else if (payload.canJoin == true) {
            // Navigation runs only in the callback passed to joinOpenMic, so the room opens after
            // the join completes rather than on tap.
            Button(onClick = remember(viewModel, payload) { JoinOpenMicAction(viewModel, payload, selectedSessionId, route) }, modifier = Modifier.fillMaxWidth()) { Text("Join") }
        } else {
            // Reached when canJoin is false or null, so a missing flag reads as full or closed.
            Text("Full or closed", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** One open mic night in the list; joining or opening it leads to its room. */
@Composable
internal fun OpenMicSessionItem(
    session: JamSessionPayload,
    viewModel: JamsViewModel,
    selectedSessionId: MutableState<Int?>,
    route: MutableState<JamsRoute>,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        JamSessionCardContent(session, viewModel, selectedSessionId, route)
    }
}
