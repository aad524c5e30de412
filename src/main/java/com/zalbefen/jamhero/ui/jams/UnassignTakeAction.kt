package com.zalbefen.jamhero.ui.jams

/**
 * Same four arguments as assigning, forwarded unchanged to the view model's unassign call.
 */
private class UnassignTakeAction(private val viewModel: SongBuilderViewModel) : (String, String?, Int, Int) -> Unit {
    override fun invoke(takeId: String, memberId: String?, startMs: Int, durationMs: Int) {
        viewModel.unassignTake(takeId, memberId, startMs, durationMs)
    }
}
