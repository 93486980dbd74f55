/*
 * Deletes a message on the server, then drops it from the local UI state that holds the message
 * list and the reply target.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient

internal suspend fun deleteMessage(
    apiClient: CalvenixApiClient,
    token: String,
    msg: ChatMessage,
    messages: SnapshotStateList<ChatMessage>,
    replyingToMessage: MutableState<ChatMessage?>
) {
    // The server call runs first. If it throws, the local list and the reply target stay
    // unchanged.
    apiClient.deleteMessage(token, msg.id)
    // Clears the reply target when it is the deleted message, so the composer never points at a
    // removed item.
    if (replyingToMessage.value?.id == msg.id) replyingToMessage.value = null
    messages.removeAll { it.id == msg.id }
}
