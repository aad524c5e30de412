/*
 * Models the registration reply that Gson parses, renaming the JSON key expires_at to expiresAt.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only ok is non-nullable.
 */
data class RegisterResponse(
    val ok: Boolean,
    val token: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    val user: ApiUser? = null,
    val subscription: SubscriptionPayload? = null,
    val error: String? = null,
    val message: String? = null,
)
