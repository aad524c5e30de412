package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class AcceptTermsRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(0, viewModel, ProfileViewModel::class.java, "acceptTerms", "acceptTerms()V", 0),
    () -> Unit {
    /**
     * Takes no argument, matching arity 0 and descriptor acceptTerms()V declared above.
     */
    override fun invoke() = viewModel.acceptTerms()
}
