package com.zalbefen.jamhero.ui.jams

/**
 * Passes section name, nullable section letter, section index and recording id straight through.
 */
internal class AssignTakeAction(private val viewModel: SongBuilderViewModel) : (String, String?, Int, Int) -> Unit {
    override fun invoke(sectionName: String, sectionLetter: String?, sectionIndex: Int, recordingId: Int) {
        viewModel.assignTake(sectionName, sectionLetter, sectionIndex, recordingId)
    }
}
