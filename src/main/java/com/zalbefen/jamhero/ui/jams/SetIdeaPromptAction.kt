/*
 * Forwards each string it receives to SongBuilderViewModel.setIdeaPrompt as a (String) -> Unit
 * callback.
 */
package com.zalbefen.jamhero.ui.jams

internal class SetIdeaPromptAction(private val viewModel: SongBuilderViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setIdeaPrompt(value)
    }
}
