package com.zalbefen.jamhero.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalbefen.jamhero.billing.BillingManager
import com.zalbefen.jamhero.data.remote.LocationStatusPayload
import com.zalbefen.jamhero.jam.audio.TrackAudioPlayer
import com.zalbefen.jamhero.ui.components.DropdownField
import com.zalbefen.jamhero.ui.theme.AppScreen

/** The server's location privacy modes. */
private val PRIVACY_MODES = listOf("standard", "approximate", "friends_only", "hidden")

/**
 * With CAMERA granted, opens the camera on a fresh FileProvider file remembered in
 * [pendingCameraUri]; otherwise asks for the permission, whose grant calls this again.
 */
internal fun launchCamera(
    context: Context,
    viewModel: ProfileViewModel,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCameraUri: MutableState<Uri?>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermission.launch(Manifest.permission.CAMERA)
        return
    }
    val uri = viewModel.createCameraUri(context)
    pendingCameraUri.value = uri
    takePhoto.launch(uri)
}

/**
 * The signed-in musician's profile, media, terms, subscription and app updates. [locationStatus]
 * is MainShell's live status; a saved privacy mode is handed back through [onLocationChanged].
 */
@Composable
fun ProfileScreen(
    onLogout: () -> Unit,
    locationStatus: LocationStatusPayload?,
    onLocationChanged: (LocationStatusPayload) -> Unit,
    viewModel: ProfileViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // Saveable, so the capture target survives the Activity being recreated behind the camera app.
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingCameraUri.value
        pendingCameraUri.value = null
        if (saved && uri != null) viewModel.uploadAvatarFromUri(context, uri)
    }
    // The permission callback needs the camera launch, which needs the permission launcher.
    lateinit var launchCameraRef: LaunchCameraRef
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCameraRef()
    }
    launchCameraRef = LaunchCameraRef(context, viewModel, takePhoto, cameraPermission, pendingCameraUri)
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.uploadAvatarFromUri(context, it) }
    }
    val pickGalleryPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.uploadGalleryFromUri(context, it) }
    }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.uploadAudioFromUri(context, it) }
    }

    val scope = rememberCoroutineScope()
    val audioPlayer = remember(scope) { TrackAudioPlayer(scope) }
    var playingAudioId by remember { mutableStateOf<Int?>(null) }
    DisposableEffect(audioPlayer) { AudioPlayerDisposableEffect(audioPlayer) }

    // Billing needs the hosting Activity; without one (or without Google Play) Subscribe reports
    // that billing is unavailable.
    val billing = remember(context) {
        (context as? Activity)?.let {
            BillingManager(it, "jamhero_pro_monthly", onPurchaseToken = viewModel::onPurchaseVerified)
        }
    }
    DisposableEffect(billing) {
        billing?.startConnection()
        BillingDisposableEffect(billing)
    }
    val productId = state.subscription?.googlePlayProductId
    LaunchedEffect(billing, productId) { billing?.setProductId(productId.orEmpty()) }
    var billingError by remember { mutableStateOf<String?>(null) }

    AppScreen(scrollable = true) {
        Text("Profile", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        if (state.loading) CircularProgressIndicator(Modifier.padding(top = 8.dp))
        val top = Modifier.padding(top = 8.dp)
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = top) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = top) }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            if (state.avatarUrl != null) {
                AsyncImage(
                    model = state.avatarUrl,
                    contentDescription = "Profile photo",
                    modifier = Modifier.size(72.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(Modifier.padding(start = 12.dp)) {
                Text("@${state.username}", fontWeight = FontWeight.Bold)
                Text("Hero points: ${state.heroPoints}")
            }
        }
        val mediaIdle = !state.uploadingPhoto
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = launchCameraRef, enabled = mediaIdle) { Text("Camera") }
            OutlinedButton(onClick = { pickAvatar.launch("image/*") }, enabled = mediaIdle) { Text("Gallery") }
            TextButton(onClick = RemoveAvatarRef(viewModel), enabled = mediaIdle && state.avatarUrl != null) {
                Text("Remove")
            }
        }

        Section("About you")
        OutlinedTextField(
            value = state.nickname,
            onValueChange = NicknameRef(viewModel),
            label = { Text("Nickname") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.bio,
            onValueChange = BioRef(viewModel),
            label = { Text("Bio") },
            modifier = Modifier.fillMaxWidth(),
        )
        DropdownField("Preferred genre", state.preferredGenre, state.genres, PreferredGenreRef(viewModel))
        DropdownField("Primary instrument", state.primaryInstrument, state.instruments, PrimaryInstrumentRef(viewModel))
        // "None" stands for the empty secondary instrument.
        DropdownField(
            "Secondary instrument",
            state.secondaryInstrument.ifBlank { "None" },
            listOf("None") + state.instruments,
        ) { viewModel.setSecondaryInstrument(if (it == "None") "" else it) }
        DropdownField(
            "Musicianship level",
            state.musicianshipLevel,
            state.musicianshipLevels,
            MusicianshipLevelRef(viewModel),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Discoverable by nearby musicians", modifier = Modifier.weight(1f))
            Switch(checked = state.discoverable, onCheckedChange = DiscoverableRef(viewModel))
        }
        Button(onClick = SaveRef(viewModel), enabled = !state.saving, modifier = Modifier.fillMaxWidth()) {
            Text(if (state.saving) "Saving…" else "Save profile")
        }

        Section("Location privacy")
        // MainShell's status is the live one; the loaded flag covers the time before it arrives.
        Text(if (locationStatus?.isOnline ?: state.isOnline) "You are online." else "You are offline.")
        DropdownField("Privacy mode", state.privacyMode, PRIVACY_MODES, viewModel::setPrivacyMode)
        OutlinedButton(onClick = { viewModel.savePrivacyMode(onLocationChanged) }, enabled = !state.saving) {
            Text("Save privacy mode")
        }

        Section("User Agreement")
        if (state.termsNeedsAcceptance || !state.termsAcceptedForUploads) {
            state.termsVersion?.let { Text("Version $it", style = MaterialTheme.typography.bodySmall) }
            state.termsSummary.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = state.termsAcceptChecked, onCheckedChange = TermsAcceptCheckedRef(viewModel))
                Text("I accept the User Agreement (needed for uploads).")
            }
            Button(onClick = AcceptTermsRef(viewModel), enabled = state.termsAcceptChecked && !state.acceptingTerms) {
                Text(if (state.acceptingTerms) "Accepting…" else "Accept")
            }
        } else {
            Text("Accepted${state.termsVersion?.let { " (version $it)" }.orEmpty()}. Uploads are enabled.")
        }

        Section("Photos")
        state.galleryPhotos.forEach { photo ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                AsyncImage(
                    model = photo.url,
                    contentDescription = photo.caption,
                    modifier = Modifier.weight(1f).height(120.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                TextButton(onClick = { viewModel.deleteGalleryPhoto(photo.id) }, enabled = mediaIdle) { Text("Delete") }
            }
        }
        OutlinedButton(onClick = { pickGalleryPhoto.launch("image/*") }, enabled = mediaIdle) {
            Text(if (state.uploadingPhoto) "Working…" else "Add photo")
        }

        Section("Audio samples")
        state.audioSamples.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.caption ?: "Audio sample", modifier = Modifier.weight(1f))
                val url = item.url
                if (url != null) {
                    TextButton(onClick = {
                        if (playingAudioId == item.id) {
                            audioPlayer.stop()
                            playingAudioId = null
                        } else {
                            playingAudioId = item.id
                            audioPlayer.playUrl(url) { playingAudioId = null }
                        }
                    }) { Text(if (playingAudioId == item.id) "Stop" else "Play") }
                }
                TextButton(onClick = { viewModel.deleteAudioSample(item.id) }, enabled = mediaIdle) { Text("Delete") }
            }
        }
        OutlinedButton(onClick = { pickAudio.launch("audio/*") }, enabled = mediaIdle) { Text("Add audio sample") }

        Section("JamHero Pro")
        val sub = state.subscription
        if (sub?.isPro == true) {
            Text("Pro is active${sub.proExpiresAt?.let { " until $it" }.orEmpty()}.")
        } else {
            Text("Plan: ${sub?.tier ?: "free"} · Pro costs ${sub?.priceMonthlyCad ?: 4.99} CAD a month")
            sub?.proFeatures?.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        val launched = billing?.launchPurchase() == true
                        billingError = if (launched) null else "Google Play billing is unavailable."
                    },
                    enabled = !state.subscriptionLoading,
                ) { Text("Subscribe") }
                if (sub?.trialAvailable == true) {
                    OutlinedButton(onClick = StartTrialRef(viewModel), enabled = !state.subscriptionLoading) {
                        Text("Start ${sub.trialDays}-day trial")
                    }
                }
            }
            billingError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }

        Section("App updates")
        Text("Installed: ${state.appVersionName} (${state.appVersionCode})")
        if (state.appUpdateAvailable) {
            val required = if (state.appUpdateRequired) " (required)" else ""
            Text(
                "New version: ${state.appUpdateVersionName.orEmpty()}$required",
                fontWeight = FontWeight.SemiBold,
            )
            state.appUpdateReleaseNotes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        state.appUpdateStatus?.let { Text(it) }
        state.appUpdateError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = CheckForAppUpdateRef(viewModel), enabled = !state.appUpdateChecking) {
                Text(if (state.appUpdateChecking) "Working…" else "Check for updates")
            }
            if (state.appUpdateAvailable) {
                Button(onClick = DownloadAndInstallUpdateRef(viewModel), enabled = !state.appUpdateChecking) {
                    Text("Download & install")
                }
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 16.dp))
        OutlinedButton(onClick = { viewModel.logout(onLogout) }, modifier = Modifier.fillMaxWidth()) { Text("Log out") }
    }
}

/** A section heading with a divider above it. */
@Composable
private fun Section(title: String) {
    HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 8.dp))
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}
