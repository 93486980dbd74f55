/*
 * Clears a room's chat on the server for the given scope, then refetches the room's messages and
 * replaces the local list with them, showing a short toast on failure or when done.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.network.CalvenixApiClient

suspend fun clearChatAndReload(
    apiClient: CalvenixApiClient,
    token: String,
    room: String,
    scope: String,
    context: Context,
    messages: SnapshotStateList<ChatMessage>,
    myProfileId: Int,
    masterKey: String
) {
    val result = apiClient.clearChat(token, room, scope)
    // The clear counts only if the call succeeded and returned true; a failed call or a false or
    // null value shows the error toast and returns before the list is touched.
    if (!(result.isSuccess && result.getOrNull() == true)) {
        Toast.makeText(
            context,
            CalvenixLocaleManager.getZString(context, "CLEAR_ERR", "Couldn't clear the chat"),
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    val reload = apiClient.getMessages(token, room)
    // If the refetch fails, the old messages stay in the list, and the success toast below still
    // shows because the clear itself succeeded.
    if (reload.isSuccess) {
        val d = reload.getOrThrow()
        messages.clear()
        messages.addAll(d.toChatMessages(myProfileId, masterKey))
    }
    Toast.makeText(
        context,
        CalvenixLocaleManager.getZString(context, "CLEAR_DONE", "Chat cleared"),
        Toast.LENGTH_SHORT
    ).show()
}
