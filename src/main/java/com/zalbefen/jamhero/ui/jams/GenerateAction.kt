/*
 * Exposes SongBuilderViewModel.generate as a no-argument callback that forwards each call
 * unchanged.
 */
package com.zalbefen.jamhero.ui.jams

internal class GenerateAction(private val viewModel: SongBuilderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.generate()
    }
}
