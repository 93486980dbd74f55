/*
 * Renames the account on the server. On success, it copies the new name into the screen state, the
 * active session account and, when a profile id exists, secure storage. The result text goes into
 * the shared status dialog state.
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

suspend fun changeUsernameAction(
    apiClient: CalvenixApiClient,
    token: String,
    newName: String,
    context: Context,
    usernameState: MutableState<String>,
    accountState: State<AccountData?>,
    secureStorage: SecureStorageManager,
    statusDialogSuccessState: MutableState<Boolean>,
    statusDialogMessageState: MutableState<String>,
    showStatusDialogState: MutableState<Boolean>
) {
    val res = apiClient.changeUsername(token, newName)
    res.onSuccess {
        usernameState.value = newName
        // With no active account, only the on-screen username changes.
        accountState.value?.let { acc ->
            SessionManager.setActiveAccount(acc.copy(username = newName))
            acc.profileid?.let { pid -> secureStorage.updateStoredUsername(pid, newName) }
        }
        statusDialogSuccessState.value = true
        statusDialogMessageState.value = CalvenixLocaleManager.getZString(
            context, "status_nick_success", "Successfully Nickname Changed"
        )
    }.onFailure { e ->
        statusDialogSuccessState.value = false
        statusDialogMessageState.value = e.message
            ?: CalvenixLocaleManager.getZString(context, "status_nick_error_msg", "Failed to change nickname")
    }
    // Set after both branches, so the dialog opens on success and on failure alike.
    showStatusDialogState.value = true
}
