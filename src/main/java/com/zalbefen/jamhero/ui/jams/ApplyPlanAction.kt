/*
 * Wraps SongBuilderViewModel.applyPlan as a no-argument function value that callers can invoke.
 */
package com.zalbefen.jamhero.ui.jams

internal class ApplyPlanAction(private val viewModel: SongBuilderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.applyPlan()
    }
}
