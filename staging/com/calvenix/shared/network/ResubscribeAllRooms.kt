package com.calvenix.shared.network

internal suspend fun AndroidMqttClient.resubscribeAllRooms(rooms: Set<String>) {
    for (room in rooms) {
        // Each room is tried on its own, so one failure does not stop the rest.
        try {
            subscribeToRoom(room)
        } catch (e: Exception) {
            // A room that failed is still added to subscribedRooms.
            subscribedRooms.add(room)
            e.printStackTrace()
        }
    }
    // Control is resubscribed after the rooms, and only when a profile id is set.
    currentProfileId?.let { subscribeToControl(it) }
}
