package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class BioRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the bio text unchanged.
     */
    override fun invoke(bio: String) = viewModel.setBio(bio)
}
