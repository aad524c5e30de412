package com.zalbefen.jamhero.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable-reference wrapper around [ProfileViewModel]. */
internal class MusicianshipLevelRef(private val viewModel: ProfileViewModel) :
    FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setMusicianshipLevel", "setMusicianshipLevel(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the level string straight through; arity 1 matches descriptor
     * setMusicianshipLevel(Ljava/lang/String;)V.
     */
    override fun invoke(level: String) = viewModel.setMusicianshipLevel(level)
}
