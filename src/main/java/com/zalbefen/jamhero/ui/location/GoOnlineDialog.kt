/*
 * Shows the confirmation dialog a user sees before going online. It lists fixed location-sharing
 * bullets, and can add in-person safety bullets from the payload together with an acknowledgement
 * checkbox. The caller owns the busy and error state and performs the actual action. The dialog
 * only reports, through onConfirm, whether the remote safety warning was acknowledged. Both Cancel
 * and dismissing outside the dialog go to onDismiss.
 */
package com.zalbefen.jamhero.ui.location

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalbefen.jamhero.data.remote.MeetingSafetyPayload

/**
 * busy disables the confirm button and swaps its label. A non-null error is rendered under the
 * bullets, so the caller can keep the dialog open after a failed attempt.
 */
@Composable
fun GoOnlineDialog(
    showFullSafety: Boolean,
    safetyPayload: MeetingSafetyPayload?,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: (acknowledgeRemote: Boolean) -> Unit,
) {
    // Pre-acknowledged when the full safety section is not shown. Keyed on the flag, so a warning
    // that arrives while the dialog is open (the bootstrap answering late) starts unticked.
    var safetyAck by rememberSaveable(showFullSafety) { mutableStateOf(!showFullSafety) }
    // These bullets are always shown, whatever showFullSafety or the payload hold.
    val trackingBullets = listOf(
        "You are about to go ONLINE. Friends can see your exact GPS while you stay online.",
        "Discovery (map + swipe) uses your real location.",
        "Tap Go Offline anytime to stop sharing immediately.",
        "Never share a home address — meet strangers in public places only.",
    )
    // A null payload or null bullets yields an empty list. That hides the safety section and stops
    // the checkbox from gating confirmation.
    val safetyBullets = safetyPayload?.bullets.orEmpty()

    // onConfirm gets true only when the full section was requested and ticked. For example, with
    // showFullSafety false, safetyAck starts true but false is passed. With showFullSafety true
    // and no bullets, confirm is enabled unticked and false is passed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(showFullSafety && safetyAck) },
                // Without safety bullets there is no tick to give, so the warning doesn't block.
                enabled = (safetyAck || safetyBullets.isEmpty()) && !busy,
            ) {
                // The button is disabled while busy, so repeated taps cannot call onConfirm again
                // during the request.
                Text(if (busy) "Going online…" else "Go Online")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Go Online") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                trackingBullets.forEach { bullet ->
                    Text(
                        "• $bullet",
                        modifier = Modifier.padding(bottom = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Both conditions are needed; with the flag set but no bullets, there is nothing
                // to read or tick.
                if (showFullSafety && safetyBullets.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "In-person safety",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.height(4.dp))
                    safetyBullets.forEach { bullet ->
                        Text(
                            "• $bullet",
                            modifier = Modifier.padding(bottom = 6.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This checkbox is the only place safetyAck changes, apart from the reset
                        // when showFullSafety changes; the tick survives rotation.
                        Checkbox(
                            checked = safetyAck,
                            onCheckedChange = { safetyAck = it },
                        )
                        // The dialog stores nothing about not showing the warning again; it only
                        // passes the acknowledgement to onConfirm.
                        Text(
                            "I understand these risks. Do not show the full safety warning again.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The error sits at the bottom of the scrolling column, so a long safety list can
                // push it out of view until the user scrolls.
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
