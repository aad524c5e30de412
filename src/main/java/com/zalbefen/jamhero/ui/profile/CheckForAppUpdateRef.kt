package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class CheckForAppUpdateRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and starts an update check.
     */
    override fun invoke() = viewModel.checkForAppUpdate()
}
