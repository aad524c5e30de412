/*
 * Immutable coordinate pair, with an optional accuracy value that may be null.
 */
package com.zalbefen.jamhero.location

data class LatLng(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Float? = null,
)
