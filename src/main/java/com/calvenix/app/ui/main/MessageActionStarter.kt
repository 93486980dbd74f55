/*
 * Provides a no-argument callback that launches a ToggleStarTask for one message in the given
 * scope. It passes the shared message list to the task along with the client and token.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageActionStarter(
    private val coroutineScope: CoroutineScope,
    private val messages: SnapshotStateList<ChatMessage>,
    private val msg: ChatMessage,
    private val apiClient: CalvenixApiClient,
    private val token: String
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch { ToggleStarTask(apiClient, token, msg, messages).execute() }
    }
}
