/*
 * Holds the list of discovery zones or an error, beside ok.
 */
package com.zalbefen.jamhero.data.remote

data class DiscoveryZonesResponse(
    val ok: Boolean,
    val zones: List<DiscoveryZonePayload>? = null,
    val error: String? = null
)
