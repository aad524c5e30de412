package com.zalbefen.jamhero.ui.jams

/**
 * Passes each edited genre string unchanged to setGenre on the view model.
 */
private class JamsSetGenre(private val receiver: JamsViewModel) : (String) -> Unit {
    override fun invoke(genre: String) {
        receiver.setGenre(genre)
    }
}
