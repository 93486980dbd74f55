/*
 * Lets a handler delete a message by invoking this object; the deletion runs in a coroutine on the
 * given scope.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteMessageLaunch(
    private val coroutineScope: CoroutineScope,
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val msg: ChatMessage,
    private val messages: SnapshotStateList<ChatMessage>,
    private val replyingToMessage: MutableState<ChatMessage?>,
) {
    operator fun invoke() {
        coroutineScope.launch {
            // The local list and reply target change only after the server accepts the deletion.
            DeleteMessageTask(apiClient, token, msg, messages, replyingToMessage).execute()
        }
    }
}
