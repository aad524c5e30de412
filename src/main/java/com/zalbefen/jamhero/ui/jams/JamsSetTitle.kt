/*
 * Forwards each title string it receives, unchanged, to JamsViewModel.setTitle.
 */
package com.zalbefen.jamhero.ui.jams

private class JamsSetTitle(private val viewModel: JamsViewModel) : (String) -> Unit {
    override fun invoke(title: String) {
        viewModel.setTitle(title)
    }
}
