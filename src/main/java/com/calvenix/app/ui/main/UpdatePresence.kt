package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient

// Reports the user as offline; failures are ignored.
internal suspend fun updatePresence(client: CalvenixApiClient, token: String) {
    try { client.updatePresence(token, false) } catch (_: Exception) {}
}
