/*
 * Holds the reply to sending a chat message; every field except ok may be absent and stays null.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class ChatSendResponse(
    val ok: Boolean,
    @SerializedName("message_id")
    val messageId: Int? = null,
    val quota: ChatQuota? = null,
    val error: String? = null,
    @SerializedName("upgrade_required")
    val upgradeRequired: Boolean? = null
)
