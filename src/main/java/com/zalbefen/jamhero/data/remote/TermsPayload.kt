/*
 * Terms status holding the acceptance flags, current and accepted versions, acceptance time, link
 * and summary lines. Gson maps the snake_case keys to these camelCase fields.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class TermsPayload(
    val accepted: Boolean = false,
    @SerializedName("needs_acceptance")
    val needsAcceptance: Boolean = true,
    val version: String? = null,
    @SerializedName("accepted_version")
    val acceptedVersion: String? = null,
    @SerializedName("accepted_at")
    val acceptedAt: String? = null,
    @SerializedName("terms_url")
    val termsUrl: String? = null,
    val summary: List<String>? = null
)
