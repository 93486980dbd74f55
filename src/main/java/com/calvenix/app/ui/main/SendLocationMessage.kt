/*
 * Encrypts a location as a small JSON payload with the master key and posts it to the room as a
 * "location" message. After a confirmed send it appends a matching ChatMessage to the shown list.
 * A missing key, token or room, or failed encryption, shows one localized toast instead.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal suspend fun sendLocationMessage(
    apiClient: CalvenixApiClient,
    token: String?,
    room: String,
    masterKey: String,
    location: Location,
    chatMessages: SnapshotStateList<ChatMessage>,
    context: Context
) {
    // Short keys hold the label and the coordinates as JSON numbers; the whole object is encrypted
    // as one string.
    val locJson = JSONObject().apply {
        put("t", "📍 Location")
        put("lat", location.latitude)
        put("lng", location.longitude)
    }
    // Checked before encrypting, so an empty key never reaches MessageCrypto.
    if (masterKey.isEmpty()) {
        Toast.makeText(
            context,
            CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"),
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    val encrypted = MessageCrypto.encrypt(locJson.toString(), masterKey)
    if (encrypted != null && token != null && room.isNotEmpty()) {
        val result = apiClient.sendMessage(token, room, encrypted, "location")
        // Both the transport result and the server's success flag must hold, or nothing is added.
        if (result.isSuccess && result.getOrNull()?.success == true) {
            // Only a server-issued id adds a local entry; its time is the device's local HH:mm,
            // such as 14:05.
            result.getOrNull()?.message?.id?.let { msgId ->
                val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                chatMessages.add(
                    ChatMessage(
                        id = msgId, text = "📍 Location", isMine = true, time = now,
                        messageType = "location", latitude = location.latitude, longitude = location.longitude
                    )
                )
            }
        }
    } else {
        Toast.makeText(
            context,
            CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
