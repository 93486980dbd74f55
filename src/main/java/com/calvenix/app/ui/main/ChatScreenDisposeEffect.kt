/*
 * Cleanup for the chat screen's disposable effect: clears the active notification room, then
 * leaves the MQTT room asynchronously.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.DisposableEffectResult

import com.calvenix.app.service.MessageNotificationManager
import com.calvenix.shared.network.AndroidMqttClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenDisposeEffect(
    private val room: String,
    private val coroutineScope: CoroutineScope,
    private val mqttClient: AndroidMqttClient
) : DisposableEffectResult {

    override fun dispose() {
        MessageNotificationManager.activeRoom = null
        // An empty room name skips leaving; leaveRoom runs later inside the launched coroutine, so
        // dispose returns at once.
        if (room.isNotEmpty()) {
            coroutineScope.launch {
                leaveRoom(mqttClient, room)
            }
        }
    }
}
