/*
 * Passes each received string unchanged to SongBuilderViewModel.setRecipePatternDraft as a
 * (String) -> Unit callback.
 */
package com.zalbefen.jamhero.ui.jams

internal class SetRecipePatternDraftAction(private val viewModel: SongBuilderViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setRecipePatternDraft(value)
    }
}
