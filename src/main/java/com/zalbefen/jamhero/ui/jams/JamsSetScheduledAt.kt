/*
 * Passes the scheduled-at text to JamsViewModel.setScheduledAt as given, with no parsing here.
 */
package com.zalbefen.jamhero.ui.jams

private class JamsSetScheduledAt(private val viewModel: JamsViewModel) : (String) -> Unit {
    override fun invoke(scheduledAt: String) {
        viewModel.setScheduledAt(scheduledAt)
    }
}
