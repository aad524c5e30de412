package com.zalbefen.jamhero.ui.matches

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zalbefen.jamhero.data.remote.LocationPayload
import com.zalbefen.jamhero.data.remote.MusicianPayload
import com.zalbefen.jamhero.maps.MapsDirections

/**
 * One friend in the list. MatchCardContent writes the chosen friend and route into card-local
 * states; MatchesScreen owns the navigation, so any move away from the list is handed to
 * [onOpenChat].
 */
@Composable
fun MatchCard(payload: MusicianPayload, context: Context, onOpenChat: () -> Unit) {
    val selectedFriendId = remember { mutableStateOf<Int?>(null) }
    val route = remember { mutableStateOf(FriendsRoute.List) }
    LaunchedEffect(route.value) {
        if (route.value != FriendsRoute.List) {
            onOpenChat()
            route.value = FriendsRoute.List
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        MatchCardContent(payload, selectedFriendId, route, context)
    }
}

internal fun selectMatch(m: MusicianPayload, selectedFriendId: MutableState<Int?>, route: MutableState<FriendsRoute>) {
    selectedFriendId.value = m.userId
    route.value = FriendsRoute.Detail
}

internal fun chatWithMatch(m: MusicianPayload, selectedFriendId: MutableState<Int?>, route: MutableState<FriendsRoute>) {
    selectedFriendId.value = m.userId
    route.value = FriendsRoute.Chat
}

internal fun viewMatchProfile(m: MusicianPayload, selectedFriendId: MutableState<Int?>, route: MutableState<FriendsRoute>) =
    selectMatch(m, selectedFriendId, route)

internal fun openMapLocation(context: Context, location: LocationPayload) =
    MapsDirections.openFromLocationPayload(context, location)
