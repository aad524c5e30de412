package com.zalbefen.jamhero.ui.jams

/**
 * Passes the open mic switch value straight to setOpenMic on the view model.
 */
private class JamsSetOpenMic(private val receiver: JamsViewModel) : (Boolean) -> Unit {
    override fun invoke(openMic: Boolean) {
        receiver.setOpenMic(openMic)
    }
}
