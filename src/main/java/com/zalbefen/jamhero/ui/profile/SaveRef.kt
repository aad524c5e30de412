package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class SaveRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(0, viewModel, ProfileViewModel::class.java, "save", "save()V", 0),
    () -> Unit {
    /**
     * Takes no argument, matching arity 0 and the save()V descriptor above.
     */
    override fun invoke() = viewModel.save()
}
