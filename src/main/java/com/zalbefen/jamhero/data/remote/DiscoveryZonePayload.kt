/*
 * Describes one discovery zone by its id, label and km value.
 */
package com.zalbefen.jamhero.data.remote

data class DiscoveryZonePayload(
    val id: String,
    val label: String,
    val km: Double
)
