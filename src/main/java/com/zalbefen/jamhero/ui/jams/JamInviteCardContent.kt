/*
 * Shows one pending jam invite as a card. InviteItem supplies the Card, and the ColumnScope
 * extension fills it with the title, the conductor nickname, an optional schedule line and two
 * buttons. Each button's click handler is built from the view model and the payload by
 * inviteAcceptAction or inviteDeclineAction.
 */
package com.zalbefen.jamhero.ui.jams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalbefen.jamhero.data.remote.JamInvitePayload

@Composable
private fun ColumnScope.JamInviteCardContent(payload: JamInvitePayload, viewModel: JamsViewModel) {
    Column(Modifier.padding(12.dp)) {
        Text(payload.title ?: "Jam invite", fontWeight = FontWeight.Bold)
        Text(payload.conductorNickname ?: "")
        // When scheduledAt is null, no schedule Text is emitted at all. A null nickname is
        // different: it still emits an empty Text.
        payload.scheduledAt?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Keyed on viewModel and payload, so the handler is rebuilt only when either changes and
            // the button keeps the same lambda across other recompositions.
            val accept: () -> Unit = remember(viewModel, payload) { inviteAcceptAction(viewModel, payload) }
            Button(onClick = accept) { Text("Join room") }
            // Uses the same keys as accept, so both handlers are rebuilt together.
            val decline: () -> Unit = remember(viewModel, payload) { inviteDeclineAction(viewModel, payload) }
            OutlinedButton(onClick = decline) { Text("Leave it") }
        }
    }
}

/** One pending invite in the list, with its join and decline buttons. */
@Composable
internal fun InviteItem(invite: JamInvitePayload, viewModel: JamsViewModel) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // This call compiles only because Card's content lambda runs in ColumnScope, the receiver
        // that the private extension requires.
        JamInviteCardContent(invite, viewModel)
    }
}
