/*
 * Revokes one device through the API client and records the outcome in the shared Compose state.
 * The busy flag and pending device are cleared, then a status message is set. On success, the
 * device list is reloaded through devicesScreenReload.
 */
package com.calvenix.app.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixDevice
import kotlinx.coroutines.CoroutineScope

internal suspend fun revokeAndReport(
    apiClient: CalvenixApiClient,
    access: String,
    dev: CalvenixDevice,
    context: Context,
    revoking: MutableState<Boolean>,
    pendingRevoke: MutableState<CalvenixDevice?>,
    statusOk: MutableState<Boolean>,
    statusText: MutableState<String>,
    access2: String?,
    scope: CoroutineScope,
    devices: MutableState<List<CalvenixDevice>?>,
    error: MutableState<String?>,
    showStatus: MutableState<Boolean>
) {
    val res = apiClient.revokeDevice(access, dev.deviceId)
    // Both flags are cleared before branching, so the busy state and pending confirmation end
    // whether the call succeeded or failed.
    revoking.value = false
    pendingRevoke.value = null
    if (res.isSuccess) {
        statusOk.value = true
        statusText.value = CalvenixLocaleManager.getZString(context, "dev_revoked_ok", "Device signed out.")
        // The reload gets access2, which may be null, rather than the access token used for the
        // revoke.
        devicesScreenReload(access2, scope, devices, error, apiClient, context)
    } else {
        statusOk.value = false
        // A failure shows the exception's own message when it has one, otherwise the localized
        // fallback.
        statusText.value = res.exceptionOrNull()?.message ?: CalvenixLocaleManager.getZString(context, "dev_revoked_fail", "Couldn't revoke the device.")
    }
    // Set last, so the status shows only once its text and ok flag are both in place.
    showStatus.value = true
}
