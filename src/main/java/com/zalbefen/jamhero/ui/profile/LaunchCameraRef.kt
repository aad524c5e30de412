package com.zalbefen.jamhero.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Callable-reference wrapper around the profile screen's camera launch. */
internal class LaunchCameraRef(
    private val context: Context,
    private val viewModel: ProfileViewModel,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCameraUri: MutableState<Uri?>,
) : FunctionReferenceImpl(
    0, Intrinsics.Kotlin::class.java, "launchCamera",
    "ProfileScreen\$launchCamera(Landroid/content/Context;Lcom/zalbefen/jamhero/ui/profile/ProfileViewModel;Landroidx/activity/compose/ManagedActivityResultLauncher;" +
        "Landroidx/activity/compose/ManagedActivityResultLauncher;Landroidx/compose/runtime/MutableState;)V", 0,
), () -> Unit {
    /**
     * Captures all five values at construction, so a later change to pendingCameraUri's holder is
     * seen only through the same MutableState instance; the descriptor lists these five parameter
     * types in this order and must stay in step with launchCamera's signature.
     */
    override fun invoke() = launchCamera(
        context, viewModel, takePhoto, cameraPermission, pendingCameraUri,
    )
}
