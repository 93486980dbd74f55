package com.calvenix.app.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient

class ToggleStarTask(
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val msg: ChatMessage,
    private val messages: SnapshotStateList<ChatMessage>,
) {
    suspend fun execute() {
        // Index is taken after the request, then the local copy gets the new star flag
        // The direction comes from the msg given at construction, not the current list entry.
        if (msg.isStarred) {
            // If the request throws, the local star flag stays unchanged.
            apiClient.unstarMessage(token, msg.id)
            val idx = messages.indexOfFirst { it.id == msg.id }
            if (idx >= 0) {
                messages[idx] = messages[idx].copy(isStarred = false)
            }
        } else {
            apiClient.starMessage(token, msg.id)
            val idx = messages.indexOfFirst { it.id == msg.id }
            if (idx >= 0) {
                messages[idx] = messages[idx].copy(isStarred = true)
            }
        }
    }
}
