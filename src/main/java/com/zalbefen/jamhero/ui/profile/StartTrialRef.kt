package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class StartTrialRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(0, viewModel, ProfileViewModel::class.java, "startTrial", "startTrial()V", 0),
    () -> Unit {
    /**
     * Takes no argument, matching arity 0 and descriptor startTrial()V declared above.
     */
    override fun invoke() = viewModel.startTrial()
}
