package com.zalbefen.jamhero.ui.jams

/**
 * Passes take id, nullable member id, start and duration in milliseconds straight through.
 */
private class AssignTakeAction(private val viewModel: SongBuilderViewModel) : (String, String?, Int, Int) -> Unit {
    override fun invoke(takeId: String, memberId: String?, startMs: Int, durationMs: Int) {
        viewModel.assignTake(takeId, memberId, startMs, durationMs)
    }
}
