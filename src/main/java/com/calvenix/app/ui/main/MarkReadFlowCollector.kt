/*
 * Reacts to a stream of boolean values. Each false value, when a token is present, marks the room
 * as active and read, cancels its notifications and reports the newest message id to the server as
 * read.
 */
package com.calvenix.app.ui.main

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.app.service.MessageNotificationManager
import com.calvenix.app.service.UnreadTracker
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.flow.FlowCollector

class MarkReadFlowCollector(
    private val token: String?,
    private val room: String,
    private val context: Context,
    private val messages: SnapshotStateList<ChatMessage>,
    private val apiClient: CalvenixApiClient
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (!value && token != null) {
            MessageNotificationManager.activeRoom = room
            UnreadTracker.markRead(room)
            MessageNotificationManager.cancelForRoom(context, room)
            // The highest id is used, not the last item. An empty list gives 0, so no read call is
            // made.
            val lastMsgId = messages.maxOfOrNull { it.id } ?: 0L
            if (lastMsgId > 0) {
                apiClient.markMessagesRead(token, room, lastMsgId)
            }
        }
    }
}
