package com.calvenix.app.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient

class HideMessageTask(
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val msg: ChatMessage,
    private val messages: SnapshotStateList<ChatMessage>,
) {
    suspend fun execute() {
        // The server update runs first, so if it fails, the local entry keeps its old state.
        if (apiClient.updateMessageState(token, msg.id, "hidden").isFailure) return
        val idx = messages.indexOfFirst { it.id == msg.id }
        // A message no longer in the list is skipped.
        if (idx >= 0) {
            messages[idx] = messages[idx].copy(userStatus = "hidden")
        }
    }
}
