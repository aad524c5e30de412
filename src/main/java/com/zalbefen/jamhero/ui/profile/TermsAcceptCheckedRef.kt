package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class TermsAcceptCheckedRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setTermsAcceptChecked", "setTermsAcceptChecked(Z)V", 0),
    (Boolean) -> Unit {
    /**
     * Forwards the checkbox state unchanged; arity 1 and descriptor (Z)V must match this Boolean
     * parameter.
     */
    override fun invoke(accepted: Boolean) = viewModel.setTermsAcceptChecked(accepted)
}
