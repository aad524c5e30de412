/*
 * Carries a chat history reply: the messages, a sending quota, an error text and an
 * upgrade-required flag.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class ChatHistoryResponse(
    val ok: Boolean,
    val messages: List<ChatMessage>? = null,
    val quota: ChatQuota? = null,
    val error: String? = null,
    @SerializedName("upgrade_required") val upgradeRequired: Boolean? = null
)
