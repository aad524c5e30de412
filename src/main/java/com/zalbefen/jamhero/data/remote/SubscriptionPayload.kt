/*
 * Carries a user's subscription state and pricing as Gson decodes it, mapping snake_case keys
 * through @SerializedName.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a missing key gives the free tier, no Pro, a 14-day trial and a
 * 4.99 monthly CAD price.
 */
data class SubscriptionPayload(
    val tier: String = "free",
    @SerializedName("is_pro") val isPro: Boolean = false,
    @SerializedName("pro_expires_at") val proExpiresAt: String? = null,
    @SerializedName("trial_available") val trialAvailable: Boolean = false,
    @SerializedName("trial_days") val trialDays: Int = 14,
    @SerializedName("price_monthly_cad") val priceMonthlyCad: Double = 4.99,
    @SerializedName("google_play_product_id") val googlePlayProductId: String? = null,
    @SerializedName("free_features") val freeFeatures: List<String>? = null,
    @SerializedName("pro_features") val proFeatures: List<String>? = null,
)
