/*
 * Exposes JamsViewModel.createSolo as a no-argument function object that other code in the module
 * can pass around.
 */
package com.zalbefen.jamhero.ui.jams

internal class JamsCreateSolo(private val viewModel: JamsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.createSolo()
    }
}
