package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class DiscoverableRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setDiscoverable", "setDiscoverable(Z)V", 0),
    (Boolean) -> Unit {
    /**
     * Forwards the toggle value unchanged; arity 1 and descriptor (Z)V must match this Boolean.
     */
    override fun invoke(discoverable: Boolean) = viewModel.setDiscoverable(discoverable)
}
