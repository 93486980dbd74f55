package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import com.calvenix.network.CalvenixApiClient

// Persist all three invite identity defaults to the backend in a single call.
internal suspend fun saveInviteDefaults(
    apiClient: CalvenixApiClient,
    tokenuuid: String,
    nameMode: MutableState<String>,
    photoMode: MutableState<String>,
    avatarIndex: MutableState<Int>
) {
    // Values are read when the call starts. Errors propagate to the caller uncaught.
    apiClient.updateInviteDefaults(
        tokenuuid = tokenuuid,
        nameMode = nameMode.value,
        photoMode = photoMode.value,
        photoAvatarIndex = avatarIndex.value
    ).getOrThrow()
}
