/*
 * Forwards the section name, nullable section letter, section index and recording id unchanged to
 * SongBuilderViewModel.unassignTake.
 */
package com.zalbefen.jamhero.ui.jams

internal class UnassignTakeAction(private val viewModel: SongBuilderViewModel) : (String, String?, Int, Int) -> Unit {
    override fun invoke(sectionName: String, sectionLetter: String?, sectionIndex: Int, recordingId: Int) {
        viewModel.unassignTake(sectionName, sectionLetter, sectionIndex, recordingId)
    }
}
