/*
 * Login reply: an ok flag, then a token with its expires_at time and the user, or an error.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val ok: Boolean,
    val token: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    val user: ApiUser? = null,
    val error: String? = null,
)
