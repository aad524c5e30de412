/*
 * Draws a full-width bar that shows whether location tracking is on, with a strip above it that
 * fills the status-bar inset. The isOnline flag alone picks the bar colour, dot colour, label
 * text, label weight and which button is shown. Clicking the button calls onGoOffline while online
 * and onGoOnline while offline, so the caller owns the state and must pass the new flag back. A
 * Pro badge sits between the label and the button when isPro is true.
 */
package com.zalbefen.jamhero.ui.location

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalbefen.jamhero.ui.theme.StatusBarStripColor

/**
 * Online/offline bar with a status-bar coloured top strip.
 *
 * A Box sized to the status bar insets fills the notch area with the strip
 * colour, and the bar itself is laid out below it.
 */
@Composable
fun LocationOnlineBar(
    isOnline: Boolean,
    onGoOnline: () -> Unit,
    onGoOffline: () -> Unit,
    isPro: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Every colour here derives from isOnline and nothing is remembered, so recomposing with a new
    // flag restyles the whole bar at once.
    val bg = if (isOnline) Color(0xFF3D1A1A) else Color(0xFF1A2E1A)
    val dot = if (isOnline) Color(0xFFF44336) else Color(0xFF4CAF50)
    val label = if (isOnline) "ONLINE — GPS Tracking Active!" else "OFFLINE — You cannot be tracked!"

    // Only the outer Column takes the caller's modifier, so any padding or offset passed in moves
    // the strip and the bar together.
    Column(modifier = modifier.fillMaxWidth()) {
        // Coloured status-bar strip — fills the notch area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(StatusBarStripColor)
        )
        // The actual bar — placed below the strip by the Column
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(bg)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Fixed 10dp status dot; the Row's spacedBy(10.dp) puts the gap between it and the
            // label.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(dot, CircleShape)
            )
            // weight(1f) lets the label take the width left after the dot, badge and button, so a
            // long label wraps instead of pushing the button off screen.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = if (isOnline) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium
            )
            // isPro defaults to false, so callers that leave it out get no badge.
            if (isPro) {
                Text(
                    text = "Pro",
                    modifier = Modifier
                        .background(Color(0xFFFFD54F), CircleShape)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color(0xFF3E2723),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // ONLINE state  → red filled OFFLINE button
            // OFFLINE state → outlined ONLINE button
            if (isOnline) {
                // The start padding adds 4dp to the Row's 10dp spacing, giving a 14dp gap before
                // this button.
                Button(
                    onClick = onGoOffline,
                    modifier = Modifier.padding(start = 4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFC62828)
                    )
                ) { Text("OFFLINE", fontWeight = FontWeight.ExtraBold) }
            } else {
                // Uses default theme colours and no extra padding, so the gap here is only the
                // Row's 10dp.
                OutlinedButton(onClick = onGoOnline) { Text("ONLINE") }
            }
        }
    }
}
