/*
 * Publishes a typing-started indicator for the room over MQTT; a failed send is logged as a
 * warning instead of thrown.
 */
package com.calvenix.app.ui.main

import android.util.Log
import com.calvenix.shared.network.AndroidMqttClient

internal suspend fun sendTypingStart(mqttClient: AndroidMqttClient, roomId: String) {
    try {
        mqttClient.sendTypingIndicator(roomId, true)
    } catch (e: Exception) {
        // Log error but don't crash
        Log.w("ChatScreen", "TYPING send failed", e)
    }
}
