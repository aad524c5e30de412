package com.zalbefen.jamhero.ui.profile

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class SaveRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and saves the profile.
     */
    override fun invoke() = viewModel.save()
}
