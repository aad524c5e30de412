package com.zalbefen.jamhero.ui.profile

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class BioRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the bio text unchanged.
     */
    override fun invoke(bio: String) = viewModel.setBio(bio)
}
