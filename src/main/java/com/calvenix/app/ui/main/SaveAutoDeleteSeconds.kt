/*
 * Saves a contact's new auto-delete seconds, reverting the shared state to its initial value on
 * failure.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState

import com.calvenix.network.CalvenixApiClient

internal suspend fun saveAutoDeleteSeconds(
    client: CalvenixApiClient, token: String, contactId: Int, newSeconds: Int?,
    initialAutoDeleteSecs: Int?, autoDeleteSecs: MutableState<Int?>,
) {
    try {
        // getOrThrow turns a failed result into the exception that triggers the revert.
        client.updateAutoDelete(token, contactId, newSeconds).getOrThrow()
    } catch (_: Exception) {
        // Revert to the initial value when the update fails.
        autoDeleteSecs.value = initialAutoDeleteSecs
    }
}
