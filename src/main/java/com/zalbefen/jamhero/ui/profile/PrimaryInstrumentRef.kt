package com.zalbefen.jamhero.ui.profile

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class PrimaryInstrumentRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the chosen instrument string straight through.
     */
    override fun invoke(instrument: String) = viewModel.setPrimaryInstrument(instrument)
}
