package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient

internal suspend fun saveAutoClearMode(
    client: CalvenixApiClient, token: String, contactId: Int, nv: String,
) {
    // Failures are swallowed, and unlike auto-delete, no local state is reverted.
    try {
        client.updateAutoClearMode(token, contactId, nv)
    } catch (_: Exception) {}
}
