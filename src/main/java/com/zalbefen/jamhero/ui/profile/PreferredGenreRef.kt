package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class PreferredGenreRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setPreferredGenre", "setPreferredGenre(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the genre string unchanged; arity 1 matches descriptor
     * setPreferredGenre(Ljava/lang/String;)V.
     */
    override fun invoke(genre: String) = viewModel.setPreferredGenre(genre)
}
