/*
 * Unsubscribes the given MQTT client from a single room.
 */
package com.calvenix.app.ui.main

import com.calvenix.shared.network.AndroidMqttClient

suspend fun leaveRoom(client: AndroidMqttClient, room: String) {
    client.unsubscribeFromRoom(room)
}
