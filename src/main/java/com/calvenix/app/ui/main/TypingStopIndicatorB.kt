/*
 * Same body as sendTypingStop: sends typing-stopped for the room and silently drops any exception
 * the client throws.
 */
package com.calvenix.app.ui.main

import com.calvenix.shared.network.AndroidMqttClient

internal suspend fun sendTypingStop2(mqttClient: AndroidMqttClient, roomId: String) {
    try {
        mqttClient.sendTypingIndicator(roomId, false)
    } catch (e: Exception) {
        // Ignore
    }
}
