/*
 * Holds one recipe-map entry read from JSON, and any key missing there stays null.
 */
package com.zalbefen.jamhero.data.remote

data class SongBuilderRecipeMapPayload(
    val letter: String? = null,
    val type: String? = null,
    val number: Int? = null,
    val label: String? = null,
)
