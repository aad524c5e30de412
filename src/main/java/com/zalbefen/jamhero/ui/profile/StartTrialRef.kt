package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class StartTrialRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and starts the trial.
     */
    override fun invoke() = viewModel.startTrial()
}
