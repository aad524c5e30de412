package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class BioRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setBio", "setBio(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the bio text unchanged; arity 1 matches descriptor setBio(Ljava/lang/String;)V.
     */
    override fun invoke(bio: String) = viewModel.setBio(bio)
}
