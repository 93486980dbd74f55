package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import com.calvenix.network.CalvenixApiClient

// Persist the invite identity defaults to the backend in a single call. The other name is sent
// only in custom name mode.
internal suspend fun saveInviteDefaults(
    apiClient: CalvenixApiClient,
    tokenuuid: String,
    nameMode: MutableState<String>,
    nameCustom: MutableState<String>,
    photoMode: MutableState<String>,
    avatarIndex: MutableState<Int>
) {
    // Values are read when the call starts. Errors propagate to the caller uncaught.
    apiClient.updateInviteDefaults(
        tokenuuid = tokenuuid,
        nameMode = nameMode.value,
        photoMode = photoMode.value,
        photoAvatarIndex = avatarIndex.value,
        nameCustom = nameCustom.value.takeIf { nameMode.value == "custom" }
    ).getOrThrow()
}
