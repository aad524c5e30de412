package com.zalbefen.jamhero.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Profile screen callback that runs [launchCamera]. */
internal class LaunchCameraRef(
    private val context: Context,
    private val viewModel: ProfileViewModel,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCameraUri: MutableState<Uri?>,
) : () -> Unit {
    /**
     * Runs the launch with the screen's launchers and the MutableState that holds the pending
     * capture Uri.
     */
    override fun invoke() = launchCamera(
        context, viewModel, takePhoto, cameraPermission, pendingCameraUri,
    )
}
