/*
 * Encrypts a typed chat message with the master key, sends it to the room, and appends the sent
 * message to the shared list when the server confirms it. The reply selection is used up at the
 * start, and the sending flag is reset before each return.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient

internal suspend fun sendChatMessage(
    masterKey: String,
    context: Context,
    text: String,
    apiClient: CalvenixApiClient,
    token: String,
    room: String,
    replyingToMessage: MutableState<ChatMessage?>,
    isSending: MutableState<Boolean>,
    myProfileId: Int,
    messages: SnapshotStateList<ChatMessage>
) {
    // The reply id is read before the selection is cleared, so it still reaches the request even
    // though the reply banner clears at once, whether or not sending succeeds.
    val replyId = replyingToMessage.value?.id
    replyingToMessage.value = null

    // An empty master key shows the same toast as a failed encryption.
    if (masterKey.isEmpty()) {
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"), Toast.LENGTH_SHORT).show()
        isSending.value = false
        return
    }

    val encrypted = MessageCrypto.encrypt(text, masterKey)
    if (encrypted == null) {
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"), Toast.LENGTH_SHORT).show()
        isSending.value = false
        return
    }
    val res = apiClient.sendMessage(token, room, encrypted, replyId = replyId)
    // A failed result, or a response without success and a message, adds nothing and shows no
    // toast.
    res.onSuccess { data ->
        if (data.success && data.message != null) {
            val sent = data.message!!
            // Show the local plaintext instead of the server's encrypted copy.
            messages.add(sent.toChatMessage(myProfileId, masterKey).copy(text = text))
        }
    }
    isSending.value = false
}
