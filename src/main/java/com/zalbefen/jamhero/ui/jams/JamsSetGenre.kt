/*
 * Forwards each genre string it receives, unchanged, to JamsViewModel.setGenre.
 */
package com.zalbefen.jamhero.ui.jams

private class JamsSetGenre(private val viewModel: JamsViewModel) : (String) -> Unit {
    override fun invoke(genre: String) {
        viewModel.setGenre(genre)
    }
}
