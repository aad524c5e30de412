package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class DownloadAndInstallUpdateRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(
        0, viewModel, ProfileViewModel::class.java,
        "downloadAndInstallUpdate", "downloadAndInstallUpdate()V", 0,
    ),
    () -> Unit {
    /**
     * Takes no argument; arity 0 and downloadAndInstallUpdate()V must stay consistent with the
     * target.
     */
    override fun invoke() = viewModel.downloadAndInstallUpdate()
}
