package com.zalbefen.jamhero.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Callable-reference wrapper around the profile screen's camera launch. */
internal class LaunchCameraRef(
    private val context: Context,
    private val viewModel: ProfileViewModel,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCameraUri: MutableState<Uri?>,
) : () -> Unit {
    /**
     * Captures all five values at construction, so a later change to pendingCameraUri's holder is
     * seen only through the same MutableState instance.
     */
    override fun invoke() = launchCamera(
        context, viewModel, takePhoto, cameraPermission, pendingCameraUri,
    )
}
