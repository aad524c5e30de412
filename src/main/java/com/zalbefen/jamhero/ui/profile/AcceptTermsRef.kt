package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class AcceptTermsRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and starts the terms acceptance.
     */
    override fun invoke() = viewModel.acceptTerms()
}
