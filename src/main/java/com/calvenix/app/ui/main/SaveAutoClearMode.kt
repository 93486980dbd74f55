package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState

import com.calvenix.network.CalvenixApiClient

internal suspend fun saveAutoClearMode(
    client: CalvenixApiClient, token: String, contactId: Int, nv: String,
    initialAutoClearMode: String, autoClearMode: MutableState<String>,
) {
    // As with auto-delete, a failed update reverts the local state to the initial mode.
    try {
        client.updateAutoClearMode(token, contactId, nv).getOrThrow()
    } catch (_: Exception) {
        autoClearMode.value = initialAutoClearMode
    }
}
