/*
 * Hosts the signed-in app shell: a top bar for online status, a bottom tab bar and the selected
 * tab's screen, plus the go-online and required-update dialogs. On first composition it loads
 * account state from the musician repository, then checks for a mandatory update. The location
 * status is shared state: the top bar, the Profile screen and the go-online dialog each replace
 * it, and Discover reads it. Going online runs in a fixed order: permission check, dialog, an
 * optional safety dismissal, a GPS fix, then the repository call.
 */
package com.zalbefen.jamhero.ui.shell

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.remote.LocationStatusPayload
import com.zalbefen.jamhero.data.remote.MeetingSafetyPayload
import com.zalbefen.jamhero.location.LocationHelper
import com.zalbefen.jamhero.ui.discover.DiscoverScreen
import com.zalbefen.jamhero.ui.gigs.GigsScreen
import com.zalbefen.jamhero.ui.jams.JamsScreen
import com.zalbefen.jamhero.ui.location.GoOnlineDialog
import com.zalbefen.jamhero.ui.location.LocationOnlineBar
import com.zalbefen.jamhero.ui.matches.MatchesScreen
import com.zalbefen.jamhero.ui.profile.ProfileScreen
import com.zalbefen.jamhero.update.AppUpdateCheck
import kotlinx.coroutines.launch

/**
 * A positive openJamSessionId switches to the Jams tab, and JamsScreen receives it along with
 * onJamSessionOpened.
 */
@Composable
fun MainShell(
    openJamSessionId: Int? = null,
    onJamSessionOpened: () -> Unit = {},
    onLogout: () -> Unit,
) {
    // Only the tab uses rememberSaveable, so it survives recreation; the other state below starts
    // empty and is reloaded by the first LaunchedEffect.
    var tab by rememberSaveable { mutableStateOf(MainTab.Discover) }
    val context = LocalContext.current
    // Assumes the application class is JamHeroApp; any other class makes this cast throw.
    val app = context.applicationContext as JamHeroApp
    val scope = rememberCoroutineScope()

    // Null until bootstrap succeeds, and isOnline reads a null status as offline.
    var locationStatus by remember { mutableStateOf<LocationStatusPayload?>(null) }
    var showGoOnline by remember { mutableStateOf(false) }
    var goOnlineBusy by remember { mutableStateOf(false) }
    var goOnlineError by remember { mutableStateOf<String?>(null) }
    // Kept apart from locationStatus because bootstrap can return meeting-safety data when there
    // is no location status.
    var safetyPayload by remember { mutableStateOf<MeetingSafetyPayload?>(null) }
    var isPro by remember { mutableStateOf(false) }
    var requiredUpdate by remember { mutableStateOf<AppUpdateCheck?>(null) }

    // Load the initial account state, then look for a mandatory app update.
    LaunchedEffect(Unit) {
        // Failures are swallowed, so the shell stays offline and non-Pro; the update check below
        // runs after this whatever the outcome.
        runCatching { app.musicianRepository.bootstrap() }.onSuccess { boot ->
            locationStatus = boot.locationStatus
            // Safety data nested in the location status takes precedence over the top-level copy.
            safetyPayload = boot.locationStatus?.meetingSafety ?: boot.meetingSafety
            // A missing subscription counts as not Pro.
            isPro = boot.subscription?.isPro == true
        }
        // Only a required update is stored; an optional one sets nothing here.
        runCatching { app.appUpdateManager.checkForUpdate() }.onSuccess { check ->
            if (check.update.required) requiredUpdate = check
        }
    }

    // Keyed on the id, so each new id reruns this; for example 12 selects Jams, while null, 0 or a
    // negative id leaves the current tab.
    LaunchedEffect(openJamSessionId) {
        if (openJamSessionId != null && openJamSessionId > 0) {
            tab = MainTab.Jams
        }
    }

    // The GPS fix needs the fine-location permission, so it is asked for before the dialog opens;
    // a refusal still opens the dialog, to say why going online cannot work.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) goOnlineError = "Allow location access to go online."
        // The dialog opens whether or not permission was granted.
        showGoOnline = true
    }
    // Shared by the top bar and Discover; only the top bar clears goOnlineError before calling it.
    val openGoOnline = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showGoOnline = true
        } else {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    val isOnline = locationStatus?.isOnline == true
    // Read from locationStatus, not from safetyPayload.
    val showFullSafety = locationStatus?.meetingSafety?.showWarning == true

    Scaffold(
        topBar = {
            LocationOnlineBar(
                isOnline = isOnline,
                onGoOnline = {
                    goOnlineError = null
                    openGoOnline()
                },
                onGoOffline = {
                    scope.launch {
                        // A failure here sets goOnlineError, which only the go-online dialog
                        // displays.
                        runCatching { app.musicianRepository.goOffline() }.onSuccess { locationStatus = it }
                            .onFailure { goOnlineError = it.message }
                    }
                },
                isPro = isPro,
            )
        },
        bottomBar = {
            NavigationBar {
                // One item per MainTab entry, in declaration order.
                MainTab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = tab == item,
                        onClick = { tab = item },
                        icon = { Icon(item.icon, contentDescription = item.label) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
            // The screen for a tab that is no longer selected leaves composition, so its
            // remembered state is lost.
            when (tab) {
                MainTab.Discover -> DiscoverScreen(
                    isOnline = isOnline,
                    onGoOnline = openGoOnline,
                )
                MainTab.Friends -> MatchesScreen()
                MainTab.Jams -> JamsScreen(
                    openSessionId = openJamSessionId,
                    onSessionOpened = onJamSessionOpened,
                )
                MainTab.Gigs -> GigsScreen()
                // Profile passes status changes back here, so the top bar and Discover see the
                // same online state.
                MainTab.Profile -> ProfileScreen(
                    onLogout = onLogout,
                    locationStatus = locationStatus,
                    onLocationChanged = { locationStatus = it },
                )
            }
        }
    }

    if (showGoOnline) {
        GoOnlineDialog(
            showFullSafety = showFullSafety,
            safetyPayload = safetyPayload,
            busy = goOnlineBusy,
            error = goOnlineError,
            onDismiss = { showGoOnline = false },
            onConfirm = { dismissSafety ->
                goOnlineBusy = true
                goOnlineError = null
                scope.launch {
                    // The dismissal call's result is ignored: a failure here neither blocks going
                    // online nor shows an error.
                    if (dismissSafety) {
                        // Runs before the GPS fix, even if going online fails later.
                        runCatching { app.musicianRepository.dismissMeetingSafety() }
                    }
                    // An exception from the location helper is treated like a missing fix.
                    val loc = runCatching { LocationHelper.getCurrentLocation(context) }.getOrNull()
                    // The dialog stays open with busy reset, so the user can enable GPS and
                    // confirm again.
                    if (loc == null) {
                        goOnlineBusy = false
                        goOnlineError = "Enable GPS to go online."
                        return@launch
                    }
                    runCatching {
                        app.musicianRepository.goOnline(
                            latitude = loc.latitude,
                            longitude = loc.longitude,
                            accuracyM = loc.accuracyM?.toDouble(),
                            // Keeps the last known flag; Discover's "looking now" switch changes it.
                            lookingNow = locationStatus?.lookingNow == true,
                        )
                    }.onSuccess { status ->
                        locationStatus = status
                        // Replaced even when the new status has no safety data.
                        safetyPayload = status.meetingSafety
                        // The dialog closes only on success; on failure it stays open and shows
                        // the error.
                        showGoOnline = false
                        goOnlineBusy = false
                    }.onFailure { e ->
                        goOnlineBusy = false
                        // Fallback text for exceptions that carry no message.
                        goOnlineError = e.message ?: "Could not go online"
                    }
                }
            },
        )
    }

    // With an empty onDismissRequest, only the buttons close the dialog; confirming also switches
    // to Profile, where the message says updates are downloaded.
    requiredUpdate?.let { check ->
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                Button(onClick = {
                    tab = MainTab.Profile
                    requiredUpdate = null
                }) { Text("Update required") }
            },
            dismissButton = {
                TextButton(onClick = { requiredUpdate = null }) { Text("Later") }
            },
            title = { Text("Update required") },
            text = {
                Text("JamHero ${check.release.versionName} is required. Open Profile → App updates to download and install.")
            },
        )
    }
}
