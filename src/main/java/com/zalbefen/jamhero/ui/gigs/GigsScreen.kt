/*
 * Draws the gigs screen entirely from the view model's uiState, so every change to that state
 * redraws the screen. On first entry it asks the view model to load, then lays out one lazy list:
 * a header, optional status and error text, two tabs, a toggle for a posting form, and either the
 * open gigs or the user's own gigs. An upgrade dialog sits outside the list and appears whenever
 * the state asks for it. Every tap and every edit goes back to the view model, and the screen only
 * reflects the new state.
 */
package com.zalbefen.jamhero.ui.gigs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalbefen.jamhero.ui.subscription.UpgradeDialog
import com.zalbefen.jamhero.ui.theme.AppScreen

@Composable
fun GigsScreen(viewModel: GigsViewModel = viewModel()) {
    // collectAsState subscribes to uiState, and the by delegate reads its current value, so each
    // new emission recomposes this function.
    val state by viewModel.uiState.collectAsState()
    // The Unit key never changes, so load runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // The trial callback is passed only when trialAvailable is true and is null otherwise; the
    // dismiss and upgrade buttons both go to dismissUpgrade.
    if (state.showUpgrade) {
        UpgradeDialog(
            message = state.upgradeMessage.orEmpty(),
            onDismiss = viewModel::dismissUpgrade,
            onUpgrade = viewModel::dismissUpgrade,
            onStartTrial = if (state.trialAvailable) viewModel::startTrial else null,
            trialAvailable = state.trialAvailable,
        )
    }

    // The list scrolls by itself, so the screen must not scroll too
    AppScreen(scrollable = false) {
        // weight(1f) gives the list the height left in AppScreen's column, which a lazy list needs
        // because it cannot measure unbounded height.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                GigsHeader()
            }

            // Copying the field into a local val lets the null check smart-cast it, which a
            // delegated state property does not allow.
            val message = state.message
            if (message != null) {
                item {
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }

            val error = state.error
            if (error != null) {
                item {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }

            item {
                // Tab indices are fixed at 0 for open gigs and 1 for the user's gigs. For example,
                // setTab(1) selects the second tab, and the list below then takes the else branch
                // and shows myGigs.
                TabRow(selectedTabIndex = state.tab) {
                    Tab(
                        selected = state.tab == 0,
                        onClick = { viewModel.setTab(0) },
                        text = { OpenTabTitle() },
                    )
                    Tab(
                        selected = state.tab == 1,
                        onClick = { viewModel.setTab(1) },
                        text = { MyTabTitle() },
                    )
                }
            }

            item {
                Button(onClick = viewModel::toggleCreate) {
                    // The label follows showCreate, so the same button both opens and closes the
                    // form.
                    Text(if (state.showCreate) "Cancel post" else "Post a gig")
                }
            }

            if (state.showCreate) {
                // All fields share one list item, so the form scrolls as a single block. Each
                // field is controlled: its text comes from state and edits pass through a setter,
                // so typing shows up only after the view model updates state.
                item {
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = viewModel::setTitle,
                        label = { TitleLabel() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.instrumentNeeded,
                        onValueChange = viewModel::setInstrument,
                        label = { InstrumentLabel() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.payAmount,
                        onValueChange = viewModel::setPayAmount,
                        label = { PayAmountLabel() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.gigDatetime,
                        onValueChange = viewModel::setGigDatetime,
                        label = { DatetimeLabel() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.locationName,
                        onValueChange = viewModel::setLocationName,
                        label = { LocationLabel() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.minHeroPoints,
                        onValueChange = viewModel::setMinHeroPoints,
                        label = { MinPointsLabel() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.description,
                        onValueChange = viewModel::setDescription,
                        label = { DescriptionLabel() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Submitting hands the whole form to create, and the outcome comes back
                    // through state as message or error.
                    Button(
                        onClick = viewModel::create,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        SubmitLabel()
                    }
                }
            }

            when {
                // The order of these cases matters: while isLoading is true, neither list is
                // shown, whatever the tab. Any tab value other than 0 falls through to the user's
                // gigs.
                state.isLoading -> {
                    item {
                        LoadingIndicator()
                    }
                }
                state.tab == 0 -> {
                    if (state.openGigs.isEmpty()) {
                        item {
                            NoOpenGigs()
                        }
                    } else {
                        // Each gig gets one row. No key is given, so rows are tracked by their
                        // position in the list.
                        items(state.openGigs) { gig ->
                            OpenGigItem(gig, viewModel)
                        }
                    }
                }
                else -> {
                    if (state.myGigs.isEmpty()) {
                        item {
                            NoMyGigs()
                        }
                    } else {
                        // Rows for the user's own gigs get no view model, unlike open gigs, so
                        // they take no actions from here.
                        items(state.myGigs) { gig ->
                            MyGigItem(gig)
                        }
                    }
                }
            }
        }
    }
}
