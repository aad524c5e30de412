/*
 * Describes one chat message; SerializedName maps the server's snake_case keys onto the Kotlin
 * fields.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class ChatMessage(
    val id: Int,
    @SerializedName("sender_user_id") val senderUserId: Int,
    val body: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("is_mine") val isMine: Boolean? = null
)
