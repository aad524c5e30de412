/*
 * Forwards each description string it receives, unchanged, to JamsViewModel.setDescription.
 */
package com.zalbefen.jamhero.ui.jams

private class JamsSetDescription(private val viewModel: JamsViewModel) : (String) -> Unit {
    override fun invoke(description: String) {
        viewModel.setDescription(description)
    }
}
