package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class RemoveAvatarRef(private val viewModel: ProfileViewModel) :
    () -> Unit {
    /**
     * Takes no argument and removes the avatar.
     */
    override fun invoke() = viewModel.removeAvatar()
}
