/*
 * Media item from JSON; media_type maps to mediaType, and caption and url may be absent.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class MediaPayload(
    val id: Int,
    @SerializedName("media_type") val mediaType: String,
    val caption: String? = null,
    val url: String? = null,
)
