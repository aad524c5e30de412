package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class PrimaryInstrumentRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the chosen instrument string straight through.
     */
    override fun invoke(instrument: String) = viewModel.setPrimaryInstrument(instrument)
}
