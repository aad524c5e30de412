package com.zalbefen.jamhero.ui.jams

/**
 * Callback object that forwards a no-argument UI event to create on the view model.
 */
private class JamsCreate(private val receiver: JamsViewModel) : () -> Unit {
    override fun invoke() {
        receiver.create()
    }
}
