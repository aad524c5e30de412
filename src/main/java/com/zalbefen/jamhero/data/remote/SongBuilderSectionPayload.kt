/*
 * Describes one song section by name, letter, bar count, chords and notes, all optional.
 */
package com.zalbefen.jamhero.data.remote

data class SongBuilderSectionPayload(
    val name: String? = null,
    val letter: String? = null,
    val bars: Int? = null,
    val chords: List<String>? = null,
    val notes: String? = null,
)
