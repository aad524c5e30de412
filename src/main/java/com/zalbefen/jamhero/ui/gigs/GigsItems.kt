package com.zalbefen.jamhero.ui.gigs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalbefen.jamhero.data.remote.GigPayload

// Labels of the gig form and tabs.
@Composable fun GigsHeader() = Text("Gigs", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
@Composable fun OpenTabTitle() = Text("Open gigs")
@Composable fun MyTabTitle() = Text("My gigs")
@Composable fun TitleLabel() = Text("Title")
@Composable fun InstrumentLabel() = Text("Instrument needed")
@Composable fun PayAmountLabel() = Text("Pay amount")
@Composable fun DatetimeLabel() = Text("Date and time")
@Composable fun LocationLabel() = Text("Location")
@Composable fun MinPointsLabel() = Text("Minimum hero points")
@Composable fun DescriptionLabel() = Text("Description")
@Composable fun SubmitLabel() = Text("Post gig")
@Composable fun LoadingIndicator() = CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp))
@Composable fun NoOpenGigs() = Text("No open gigs right now.", modifier = Modifier.padding(top = 16.dp))
@Composable fun NoMyGigs() = Text("You have not posted any gigs yet.", modifier = Modifier.padding(top = 16.dp))

/** An open gig: its details, then either the user's application status or an Apply button. */
@Composable
fun OpenGigItem(gig: GigPayload, viewModel: GigsViewModel) {
    GigCard(gig) {
        gig.posterNickname?.let { Text("Posted by $it", style = MaterialTheme.typography.bodySmall) }
        val applied = gig.myApplicationStatus
        // One application per gig: once applied, the status replaces the button. The Pro check
        // stays in GigsViewModel.apply.
        if (applied != null) {
            Text("Your application: $applied", color = MaterialTheme.colorScheme.primary)
        } else {
            Button(onClick = { viewModel.apply(gig.id) }) { Text("Apply") }
        }
    }
}

/** A gig the user posted, with its status and how many applications wait for an answer. */
@Composable
fun MyGigItem(gig: GigPayload) {
    GigCard(gig) {
        Text("Status: ${gig.status ?: "unknown"}")
        Text("Pending applications: ${gig.pendingApplications ?: 0}")
    }
}

@Composable
private fun GigCard(gig: GigPayload, extra: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(gig.title, fontWeight = FontWeight.Bold)
            val pay = gig.payAmount?.let { "%.2f %s".format(it, gig.payCurrency.orEmpty()).trim() }
            // Absent fields are left out rather than shown as blanks.
            listOfNotNull(gig.instrumentNeeded, gig.genre, pay).takeIf { it.isNotEmpty() }
                ?.let { Text(it.joinToString(" · ")) }
            listOfNotNull(gig.gigDatetime, gig.locationName).takeIf { it.isNotEmpty() }
                ?.let { Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall) }
            gig.minHeroPoints?.takeIf { it > 0 }?.let { Text("Minimum hero points: ${it.toInt()}", style = MaterialTheme.typography.bodySmall) }
            gig.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
            extra()
        }
    }
}
