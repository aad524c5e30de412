/*
 * Shows a Pro upgrade prompt in an alert dialog where the confirm button always calls onUpgrade
 * and the secondary button either starts a trial or dismisses.
 */
package com.zalbefen.jamhero.ui.subscription

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun UpgradeDialog(
    message: String,
    onDismiss: () -> Unit,
    onUpgrade: () -> Unit,
    onStartTrial: (() -> Unit)? = null,
    trialAvailable: Boolean = false
) {
    // A blank message falls back to the built-in pricing text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Upgrade to Pro") },
        text = {
            Text(message.ifBlank { "Upgrade to Pro (\$4.99/mo) to unlock paid gigs and jam hosting." })
        },
        confirmButton = {
            Button(onClick = onUpgrade) { Text("Upgrade") }
        },
        dismissButton = {
            if (trialAvailable && onStartTrial != null) {
                // Needs both trialAvailable and a callback; then "Not now" is not shown, so
                // onDismiss runs only via back or an outside tap.
                TextButton(onClick = onStartTrial) { Text("Start Free Trial") }
            } else {
                TextButton(onClick = onDismiss) { Text("Not now") }
            }
        }
    )
}
