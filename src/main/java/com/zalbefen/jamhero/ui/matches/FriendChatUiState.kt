package com.zalbefen.jamhero.ui.matches

import com.zalbefen.jamhero.data.remote.ChatMessage
import com.zalbefen.jamhero.data.remote.ChatQuota

/**
 * Starts loading, so the chat shows a spinner until the first history arrives. quota stays null
 * until the server reports one, which leaves sending allowed.
 */
data class FriendChatUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val quota: ChatQuota? = null,
    val draft: String = "",
    val isSending: Boolean = false,
)
