/*
 * Location status reply: an ok flag with either the status payload or an error.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class LocationStatusResponse(
    val ok: Boolean,
    @SerializedName("location_status") val locationStatus: LocationStatusPayload? = null,
    val error: String? = null,
)
