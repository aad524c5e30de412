/*
 * Holds one friend entry decoded by Gson, mapping the snake_case keys user_id, primary_instrument,
 * preferred_genre, invite_status and can_invite onto camelCase properties.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class InvitableFriendPayload(
    @SerializedName("user_id")
    val userId: Int,
    val nickname: String,
    @SerializedName("primary_instrument")
    val primaryInstrument: String? = null,
    @SerializedName("preferred_genre")
    val preferredGenre: String? = null,
    @SerializedName("invite_status")
    val inviteStatus: String? = null,
    @SerializedName("can_invite")
    val canInvite: Boolean = true
)
