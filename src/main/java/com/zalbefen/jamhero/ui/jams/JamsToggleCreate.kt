/*
 * Wraps JamsViewModel.toggleCreate as a no-argument function object for use as a callback.
 */
package com.zalbefen.jamhero.ui.jams

private class JamsToggleCreate(private val viewModel: JamsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleCreate()
    }
}
