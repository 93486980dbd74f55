/*
 * Lets a handler hide a message by invoking this object, which launches HideMessageTask in the
 * given scope.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HideMessageLaunch(
    private val coroutineScope: CoroutineScope,
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val msg: ChatMessage,
    private val messages: SnapshotStateList<ChatMessage>,
) {
    operator fun invoke() {
        coroutineScope.launch {
            // The local entry becomes hidden only if the server update succeeds.
            HideMessageTask(apiClient, token, msg, messages).execute()
        }
    }
}
