package com.zalbefen.jamhero.ui.jams

/**
 * Passes each edited description string unchanged to setDescription on the view model.
 */
private class JamsSetDescription(private val receiver: JamsViewModel) : (String) -> Unit {
    override fun invoke(description: String) {
        receiver.setDescription(description)
    }
}
