package com.zalbefen.jamhero.ui.profile

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class RemoveAvatarRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and removes the avatar.
     */
    override fun invoke() = viewModel.removeAvatar()
}
