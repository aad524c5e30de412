package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class DownloadAndInstallUpdateRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and starts the download and install.
     */
    override fun invoke() = viewModel.downloadAndInstallUpdate()
}
