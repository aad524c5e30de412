package com.zalbefen.jamhero.ui.profile

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class StartTrialRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and starts the trial.
     */
    override fun invoke() = viewModel.startTrial()
}
