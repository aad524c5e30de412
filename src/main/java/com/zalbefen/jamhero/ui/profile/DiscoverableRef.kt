package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class DiscoverableRef(private val viewModel: ProfileViewModel) :
    (Boolean) -> Unit {
    /**
     * Forwards the toggle value unchanged.
     */
    override fun invoke(discoverable: Boolean) = viewModel.setDiscoverable(discoverable)
}
