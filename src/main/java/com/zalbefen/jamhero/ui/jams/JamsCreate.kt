/*
 * Wraps JamsViewModel.create as a no-argument function object for use as a callback.
 */
package com.zalbefen.jamhero.ui.jams

private class JamsCreate(private val viewModel: JamsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.create()
    }
}
