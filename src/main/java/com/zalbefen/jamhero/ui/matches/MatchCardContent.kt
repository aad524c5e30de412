/*
 * Renders one musician match as a card: a row with the avatar, nickname and details, then a row of
 * action buttons. Taps on the card and on the Chat and Profile buttons pass the payload, together
 * with the selectedFriendId and route states shared with the caller, to selectMatch, chatWithMatch
 * and viewMatchProfile. A Maps button, shown only when location data allows, passes the context
 * and location to openMapLocation. Because it extends ColumnScope, it can only be called inside a
 * Column.
 */
package com.zalbefen.jamhero.ui.matches

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalbefen.jamhero.data.remote.MusicianPayload

@Composable
internal fun ColumnScope.MatchCardContent(
    m: MusicianPayload,
    selectedFriendId: MutableState<Int?>,
    route: MutableState<FriendsRoute>,
    context: Context
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(m) { { selectMatch(m, selectedFriendId, route) } })
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val avatar = m.avatarUrl
            // Without an avatar URL, a 48 dp circle with a guitar emoji fills the same slot, so
            // the text column keeps its position.
            if (avatar != null) {
                AsyncImage(
                    model = avatar,
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    Text("🎸", fontSize = 20.sp)
                }
            }

            // The weight lets the text column take the width left over after the fixed 48 dp
            // avatar and the 10 dp spacing.
            Column(
                modifier = Modifier
                    .weight(1f)
            ) {
                Text(m.nickname, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    buildString {
                        append(m.primaryInstrument)
                        // A blank or null secondary instrument is left out. For example, Guitar,
                        // Bass and Jazz give "Guitar / Bass · Jazz", while a blank secondary gives
                        // "Guitar · Jazz".
                        m.secondaryInstrument?.takeIf { it.isNotBlank() }
                            ?.let { append(" / $it") }
                        append(" · ")
                        append(m.preferredGenre)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // Only the first character is uppercased, so "intermediate" with 120 hero points
                // reads "Intermediate · Hero 120", and an empty level leaves just " · Hero 120".
                Text(
                    m.musicianshipLevel.replaceFirstChar { it.uppercase() } +
                            " · Hero ${m.heroPoints}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = remember(m) { { chatWithMatch(m, selectedFriendId, route) } },
                modifier = Modifier.weight(1f)
            ) {
                Text("Chat")
            }
            OutlinedButton(
                onClick = remember(m) { { viewMatchProfile(m, selectedFriendId, route) } },
                modifier = Modifier.weight(1f)
            ) {
                Text("Profile")
            }
            val location = m.location
            // Maps appears only with a directions URL or with both coordinates; one coordinate
            // alone is not enough. Without it, the two remaining weighted buttons each take half
            // of the row.
            if (location != null && (location.directionsUrl != null || (location.latitude != null && location.longitude != null))) {
                OutlinedButton(
                    onClick = remember(context, location) { { openMapLocation(context, location) } },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Maps")
                }
            }
        }
    }
}
