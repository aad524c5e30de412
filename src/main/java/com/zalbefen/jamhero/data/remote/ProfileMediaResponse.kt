/*
 * Holds a JSON reply read with Gson, whose SerializedName annotations map snake_case keys such as
 * avatar_url onto camelCase properties.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only ok is non-null; each other field may be absent from a given reply.
 */
data class ProfileMediaResponse(
    val ok:            Boolean,
    @SerializedName("avatar_url")    val avatarUrl: String? = null,
    val gallery:       List<MediaPayload>? = null,
    val media:         List<MediaPayload>? = null,
    @SerializedName("media_id")      val mediaId: Int? = null,
    val url:           String? = null,
    val message:       String? = null,
    val error:         String? = null,
    @SerializedName("terms_required") val termsRequired: Boolean? = null,
)
