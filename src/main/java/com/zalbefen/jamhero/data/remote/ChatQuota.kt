/*
 * Holds the daily chat allowance that a chat history reply carries, with Pro status and whether
 * sending is allowed now.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class ChatQuota(
    @SerializedName("is_pro") val isPro: Boolean = false,
    @SerializedName("daily_limit") val dailyLimit: Int? = null,
    @SerializedName("sent_today") val sentToday: Int = 0,
    @SerializedName("remaining_today") val remainingToday: Int? = null,
    @SerializedName("can_send") val canSend: Boolean = true
)
