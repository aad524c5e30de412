/*
 * Response body for one friend lookup: an ok flag plus an optional profile, chat quota or error.
 */
package com.zalbefen.jamhero.data.remote

data class FriendDetailResponse(
    val ok: Boolean,
    val friend: FriendProfilePayload? = null,
    val quota: ChatQuota? = null,
    val error: String? = null
)
