/*
 * Forwards each open-mic Boolean it receives, unchanged, to JamsViewModel.setOpenMic.
 */
package com.zalbefen.jamhero.ui.jams

private class JamsSetOpenMic(private val viewModel: JamsViewModel) : (Boolean) -> Unit {
    override fun invoke(openMic: Boolean) {
        viewModel.setOpenMic(openMic)
    }
}
