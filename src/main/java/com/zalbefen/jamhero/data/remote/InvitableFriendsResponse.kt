/*
 * Carries an ok flag plus an optional friends list or error text.
 */
package com.zalbefen.jamhero.data.remote

data class InvitableFriendsResponse(
    val ok: Boolean,
    val friends: List<InvitableFriendPayload>? = null,
    val error: String? = null
)
