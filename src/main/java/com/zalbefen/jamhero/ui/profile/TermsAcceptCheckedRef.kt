package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class TermsAcceptCheckedRef(private val viewModel: ProfileViewModel) :
    (Boolean) -> Unit {
    /**
     * Forwards the checkbox state unchanged.
     */
    override fun invoke(accepted: Boolean) = viewModel.setTermsAcceptChecked(accepted)
}
