/*
 * Carries session lifetime limits in days and minutes, plus expiry as both a string and an epoch
 * number, each mapped from snake_case JSON keys by Gson.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class SessionPolicyPayload(
    @SerializedName("idle_timeout_days") val idleTimeoutDays: Long? = null,
    @SerializedName("max_age_days") val maxAgeDays: Long? = null,
    @SerializedName("web_idle_minutes") val webIdleMinutes: Long? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("expires_at_epoch") val expiresAtEpoch: Long? = null,
    @SerializedName("last_used_at") val lastUsedAt: String? = null,
)
