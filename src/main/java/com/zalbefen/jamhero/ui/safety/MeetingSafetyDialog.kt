/*
 * Shows a modal meeting-safety notice and lets the user confirm only after ticking an
 * acknowledgement checkbox. The bullet list comes from the payload, or from a built-in fallback
 * list. The caller owns the save: it passes busy while confirmation is in progress and error text
 * when it fails, and the dialog itself only calls onConfirm. The tick is held locally and is never
 * passed back to the caller.
 */
package com.zalbefen.jamhero.ui.safety

import androidx.compose.foundation.layout.Arrangement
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

@Composable
fun MeetingSafetyDialog(
    payload: MeetingSafetyPayload,
    busy: Boolean,
    error: String?,
    onConfirm: () -> Unit,
) {
    // rememberSaveable keeps the tick across configuration changes. Because onConfirm takes no
    // argument, the caller learns of the acknowledgement only through the button becoming enabled.
    var acknowledged by rememberSaveable { mutableStateOf(false) }
    // A null list and an empty list both fall back to the six defaults. For example, emptyList()
    // shows the defaults, while a one-item list shows only that item.
    val bullets = payload.bullets?.takeIf { it.isNotEmpty() } ?: defaultMeetingSafetyBullets()

    // onDismissRequest does nothing and no dismiss button is given, so back presses and outside
    // taps leave the dialog open and confirming is the only way out.
    AlertDialog(
        onDismissRequest = { /* non-dismissable */ },
        title = { Text("Meeting safety", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Text(
                    "JamHero connects musicians. People you meet here were strangers. We do not background-check users. You are responsible for your safety.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                bullets.forEach { bullet ->
                    Text("• $bullet", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 6.dp))
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "JamHero is not liable for injury, death, theft, assault, or other harm from offline meetings. See the User Agreement (sections 4–8).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The error sits inside the scrolling column above the checkbox, so it appears
                // without moving the confirm button.
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Checkbox(checked = acknowledged, onCheckedChange = { acknowledged = it })
                    Text(
                        "I understand these risks. Do not show this again (until we update it).",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = acknowledged && !busy) {
                // The button needs a tick and no save in progress, so a tap during a save cannot
                // call onConfirm again. The label also shows the busy state.
                Text(if (busy) "Saving…" else "I understand — continue")
            }
        },
    )
}

/**
 * Used only when the payload gives no bullets, and shown in this order.
 */
private fun defaultMeetingSafetyBullets() = listOf(
    "Never invite someone you met through JamHero to your home for a first meeting.",
    "Never go alone to a stranger's home or isolated location for a first jam.",
    "Meet in public first: a restaurant, café, music store, or other busy place with staff present.",
    "Use location tools for public venues only — not your home address.",
    "Tell someone you trust where you are going and share live location if you can.",
    "Trust your instincts. Leave and call emergency services if you feel unsafe.",
)
