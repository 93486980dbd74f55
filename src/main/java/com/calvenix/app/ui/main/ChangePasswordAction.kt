/*
 * Sends a password change to the server, tagged as coming from the mobile client. On success it
 * stores the returned token and the new password locally and makes them part of the active session
 * account. Either way, it fills the shared status dialog state and opens the dialog.
 */
package com.calvenix.app.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData

suspend fun changePasswordAction(
    apiClient: CalvenixApiClient,
    token: String,
    currentPassword: String,
    newPassword: String,
    profileId: Int?,
    secureStorage: SecureStorageManager,
    context: Context,
    accountState: State<AccountData?>,
    statusDialogSuccessState: MutableState<Boolean>,
    statusDialogMessageState: MutableState<String>,
    showStatusDialogState: MutableState<Boolean>,
) {
    val res = apiClient.changePassword(token, currentPassword, newPassword, "Mobile")
    res.onSuccess { result ->
        val newToken = result?.tokenuuid
        val currentAcc = accountState.value
        // Local stores change only when the server returned a token and both the profile id and
        // the current account are known. Otherwise the success dialog still shows, but the old
        // token stays stored.
        if (newToken != null && profileId != null && currentAcc != null) {
            secureStorage.updateStoredPasswordAndToken(profileId, newPassword, newToken)
            SessionManager.setActiveAccount(
                currentAcc.copy(tokenuuid = newToken, passwordHash = newPassword)
            )
        }
        statusDialogSuccessState.value = true
        statusDialogMessageState.value = CalvenixLocaleManager.getZString(
            context, "status_pwd_success", "Successfully Password Changed"
        )
        showStatusDialogState.value = true
    }.onFailure { e ->
        statusDialogSuccessState.value = false
        // A server or transport error message takes precedence over the localized fallback text.
        statusDialogMessageState.value = e.message
            ?: CalvenixLocaleManager.getZString(context, "SEC_ERR_PWD_CHANGE", "Failed to change password")
        showStatusDialogState.value = true
    }
}
