/*
 * Holds the chat with one friend as a StateFlow of FriendChatUiState, refreshed by a polling loop
 * and by posting the draft. startPolling loads the full history once, then asks for messages after
 * lastId, waiting 4,000 ms after each fetch. lastId is the cursor shared by the polling loop and
 * the refresh that follows a send. Every reply updates the quota, and failures go into error
 * without clearing the messages.
 */
package com.zalbefen.jamhero.ui.matches

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.remote.UpgradeRequiredException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FriendChatViewModel(
    app: Application,
    private val friendUserId: Int
) : AndroidViewModel(app) {

    /**
     * The Application must be a JamHeroApp, or this cast throws during construction.
     */
    private val repo = (app as JamHeroApp).musicianRepository

    private val _uiState = MutableStateFlow(FriendChatUiState())
    val uiState: StateFlow<FriendChatUiState> = _uiState.asStateFlow()

    private var lastId = 0
    private var pollJob: Job? = null

    fun setDraft(value: String) {
        // A pasted 2,500-character text keeps only its first 2,000 characters.
        _uiState.update { it.copy(draft = value.take(2_000)) }
    }

    fun startPolling() {
        // Cancelling the old job first means a second call restarts the loop instead of running
        // two loops side by side.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            refresh(full = true)
            while (isActive) {
                delay(4_000)
                refresh(full = false)
            }
        }
    }

    private suspend fun refresh(full: Boolean) {
        try {
            // A full load starts from 0 and replaces the list, while an incremental one with
            // lastId 42 asks only for messages after 42.
            val after = if (full) 0 else lastId
            val resp = repo.chatHistory(friendUserId, sinceId = after)
            val newMessages = resp.messages.orEmpty()
            if (newMessages.isNotEmpty()) {
                // The cursor only moves forward when a page is non-empty, so an empty poll repeats
                // the same sinceId next time.
                lastId = newMessages.maxOf { it.id }
                _uiState.update { state ->
                    val merged = if (full) newMessages
                    else (state.messages + newMessages).distinctBy { it.id }.sortedBy { it.id }
                    state.copy(isLoading = false, error = null, messages = merged, quota = resp.quota)
                }
            } else {
                _uiState.update { it.copy(isLoading = false, error = null, quota = resp.quota) }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it ends the loop instead of showing up as an error.
            throw e
        } catch (e: Exception) {
            _uiState.update { it.copy(isLoading = false, error = e.message) }
        }
    }

    /** Post whatever is in [FriendChatUiState.draft]. No-op if empty/whitespace. */
    fun send() {
        val text = _uiState.value.draft.trim()
        if (text.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, error = null) }
            try {
                val resp = repo.sendChatMessage(friendUserId, text)
                _uiState.update {
                    // The draft is cleared only on success, so a failed send keeps the text for a
                    // retry.
                    it.copy(isSending = false, quota = resp.quota, draft = "")
                }
                // This picks up the message just sent, and the merge drops it if a poll also
                // fetches it.
                refresh(full = false)
            } catch (e: UpgradeRequiredException) {
                _uiState.update {
                    it.copy(
                        isSending = false,
                        error = e.message,
                        // The server refused for the daily limit, so block input until it says otherwise.
                        quota = it.quota?.copy(canSend = false, remainingToday = 0),
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSending = false, error = e.message) }
            }
        }
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * The factory supplies friendUserId, which the default ViewModel construction can't pass
         * in.
         */
        fun provideFactory(app: Application, friendUserId: Int) =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    FriendChatViewModel(app, friendUserId) as T
            }
    }
}
