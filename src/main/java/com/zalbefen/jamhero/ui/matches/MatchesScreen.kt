/*
 * Shows the friends list and switches between list, friend detail and chat views with local
 * composable state rather than a navigation library. The view model's uiState flow drives the
 * list, and `load()` is started once when the screen first composes. Opening a card stores that
 * friend's user id and moves to Detail. Detail can move on to Chat. Going back steps from Chat to
 * Detail to List, and the id is cleared only on the last step.
 */
package com.zalbefen.jamhero.ui.matches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.zalbefen.jamhero.ui.theme.AppScreen

@Composable
fun MatchesScreen(
    viewModel: MatchesViewModel = viewModel(),
) {
    val uiState by viewModel.uiState.collectAsState()
    // Kept with `remember`, so the current view and chosen friend survive recomposition but reset
    // if the composable is recreated.
    var route by remember { mutableStateOf(FriendsRoute.List) }
    var selectedFriendId by remember { mutableStateOf<Int?>(null) }

    // The key never changes, so this runs once per entry into composition. Switching routes keeps
    // `MatchesScreen` composed, so returning to List does not reload.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    when (route) {
        FriendsRoute.List -> AppScreen(scrollable = false) {
            val context = LocalContext.current
            Text(text = "Friends", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // Branch order sets priority: loading hides any error, and an error hides an empty
            // list.
            when {
                uiState.isLoading -> CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp))
                // `uiState` is a delegated property, so no smart cast applies after the null
                // check; hence the `?: ""` fallback.
                uiState.error != null -> Text(text = uiState.error ?: "", color = MaterialTheme.colorScheme.error)
                uiState.matches.isEmpty() -> Text(
                    text = "No friends yet — swipe Jam! on Discover",
                    modifier = Modifier.padding(top = 16.dp),
                )
                else -> LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // No key is passed, so items are identified by position.
                    items(uiState.matches) { payload ->
                        MatchCard(
                            payload = payload,
                            context = context,
                            onOpenChat = {
                                selectedFriendId = payload.userId
                                route = FriendsRoute.Detail
                            },
                        )
                    }
                }
            }
        }

        FriendsRoute.Detail -> {
            // The card callback sets the id in the same step as the route, so coming from the list
            // it is non-null. A null id makes `return` end this composition with nothing drawn.
            val id = selectedFriendId ?: return
            FriendDetailScreen(
                friendUserId = id,
                onBack = {
                    route = FriendsRoute.List
                    selectedFriendId = null
                },
                onOpenChat = { route = FriendsRoute.Chat },
            )
        }

        FriendsRoute.Chat -> {
            val id = selectedFriendId ?: return
            FriendChatScreen(
                friendUserId = id,
                onBack = { route = FriendsRoute.Detail },
            )
        }
    }
}
