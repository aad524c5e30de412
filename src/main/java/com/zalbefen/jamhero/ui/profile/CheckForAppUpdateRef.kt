package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class CheckForAppUpdateRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(
        0, viewModel, ProfileViewModel::class.java,
        "checkForAppUpdate", "checkForAppUpdate()V", 0,
    ),
    () -> Unit {
    /**
     * Takes no argument; arity 0 and checkForAppUpdate()V must stay consistent with the target.
     */
    override fun invoke() = viewModel.checkForAppUpdate()
}
