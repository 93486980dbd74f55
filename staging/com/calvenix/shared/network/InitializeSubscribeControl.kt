package com.calvenix.shared.network

/**
 * Subscribes this profile's control topic. Unlike resubscribeAllRooms, nothing here catches a
 * failure.
 */
internal suspend fun AndroidMqttClient.initializeSubscribeControl(pid: Int) {
    subscribeToControl(pid)
}
