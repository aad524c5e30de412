package com.zalbefen.jamhero.ui.profile

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class NicknameRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the nickname text unchanged.
     */
    override fun invoke(nickname: String) = viewModel.setNickname(nickname)
}
