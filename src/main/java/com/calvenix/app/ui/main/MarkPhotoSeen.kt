/*
 * Asks the server to set a message's extra data to "photosee". On success it replaces the matching
 * local message with a copy that carries the extra data the server returned, and failures are
 * ignored.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient

internal suspend fun markPhotoSeen(apiClient: CalvenixApiClient, token: String, message: ChatMessage, messages: MutableList<ChatMessage>?) {
    try {
        val result = apiClient.updateMessageExtraData(token, message.id, "photosee")
        result.onSuccess { updated ->
            if (messages != null) {
                val idx = messages.indexOfFirst { it.id == message.id }
                if (idx >= 0) {
                    messages[idx] = messages[idx].copy(extraData = updated.extraData)
                }
            }

        }.onFailure { }
    } catch (e: Exception) { }
}
