package com.zalbefen.jamhero.jam.audio

import java.io.File

/** One local stem in a [StemMixPlayer] mix, with its gain, trim and placement in the session. */
data class MixStemConfig(
    val file: File,
    val gainDb: Float = 0f,
    val trimStartMs: Int = 0,
    val trimEndMs: Int? = null,
    val durationMs: Int = 0,
    val syncOffsetMs: Int = 0,
)
