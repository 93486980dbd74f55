package com.calvenix.app.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Hands a chat to open (from a notification tap, the in-app banner or the help screen) to the
 * hub, which watches [pendingRoom], opens that room and then calls [clear].
 */
object NotificationNavigator {
    var pendingRoom: String? by mutableStateOf(null)
        private set

    /** [profileId] is the inbox owner the request came for; the hub opens the room in the active profile. */
    fun request(room: String?, profileId: Int?) {
        if (room.isNullOrEmpty()) return
        pendingRoom = room
    }

    fun clear() {
        pendingRoom = null
    }
}
