package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class PrimaryInstrumentRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setPrimaryInstrument", "setPrimaryInstrument(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the chosen instrument string straight through; arity 1 matches the single String
     * parameter.
     */
    override fun invoke(instrument: String) = viewModel.setPrimaryInstrument(instrument)
}
