/*
 * Sends a contact's current auto-delete seconds, then its auto-clear mode, to the server, reading
 * both from shared state without changing it.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState

import com.calvenix.network.CalvenixApiClient

internal suspend fun saveAutoDeleteAndClearMode(
    client: CalvenixApiClient, token: String, contactId: Int,
    autoDeleteSecs: MutableState<Int?>, autoClearMode: MutableState<String>,
) {
    try {
        client.updateAutoDelete(token, contactId, autoDeleteSecs.value)
        // Skipped when the auto-delete call throws.
        client.updateAutoClearMode(token, contactId, autoClearMode.value)
    } catch (_: Exception) {}
}
