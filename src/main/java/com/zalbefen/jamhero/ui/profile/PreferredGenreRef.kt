package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class PreferredGenreRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the genre string unchanged.
     */
    override fun invoke(genre: String) = viewModel.setPreferredGenre(genre)
}
