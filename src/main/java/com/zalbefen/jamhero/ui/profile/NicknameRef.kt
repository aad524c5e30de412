package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class NicknameRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the nickname text unchanged.
     */
    override fun invoke(nickname: String) = viewModel.setNickname(nickname)
}
