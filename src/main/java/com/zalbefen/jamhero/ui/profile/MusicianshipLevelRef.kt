package com.zalbefen.jamhero.ui.profile

/** Profile screen callback that forwards to [ProfileViewModel]. */
internal class MusicianshipLevelRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the level string straight through.
     */
    override fun invoke(level: String) = viewModel.setMusicianshipLevel(level)
}
