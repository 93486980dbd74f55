package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient

class DeleteMessageTask(
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val msg: ChatMessage,
    private val messages: SnapshotStateList<ChatMessage>,
    private val replyingToMessage: MutableState<ChatMessage?>,
) {
    suspend fun execute() {
        // Runs before any local change, so a failure leaves the reply target and list as they
        // were.
        if (apiClient.updateMessageState(token, msg.id, "deleted").isFailure) return
        // Drop the reply target if it was the deleted message
        if (replyingToMessage.value?.id == msg.id) {
            replyingToMessage.value = null
        }
        // Removes every entry with this id, not just the first.
        messages.removeAll(MessageIdMatcher(msg))
    }
}
