package com.zalbefen.jamhero.ui.profile

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class MusicianshipLevelRef(private val viewModel: ProfileViewModel) :
    (String) -> Unit {
    /**
     * Passes the level string straight through.
     */
    override fun invoke(level: String) = viewModel.setMusicianshipLevel(level)
}
