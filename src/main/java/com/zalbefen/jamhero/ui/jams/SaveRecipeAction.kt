/*
 * Adapts SongBuilderViewModel.saveRecipe into a () -> Unit callback that forwards every call.
 */
package com.zalbefen.jamhero.ui.jams

internal class SaveRecipeAction(private val viewModel: SongBuilderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.saveRecipe()
    }
}
