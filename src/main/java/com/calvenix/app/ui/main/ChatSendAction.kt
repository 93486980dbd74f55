package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Acts as a no-argument callback. Each call starts a separate delete (deleteMessage) in the given scope and returns
 * without waiting for it to finish.
 */
internal class ChatSendAction(
    private val coroutineScope: CoroutineScope,
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val msg: ChatMessage,
    private val messages: SnapshotStateList<ChatMessage>,
    private val replyingToMessage: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            deleteMessage(apiClient, token, msg, messages, replyingToMessage)
        }
    }
}
