package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class SaveRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and saves the profile.
     */
    override fun invoke() = viewModel.save()
}
