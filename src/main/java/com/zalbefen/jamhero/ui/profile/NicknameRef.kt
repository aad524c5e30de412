package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class NicknameRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setNickname", "setNickname(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the nickname text unchanged; arity 1 matches the single String parameter.
     */
    override fun invoke(nickname: String) = viewModel.setNickname(nickname)
}
