/*
 * Sends a username change to the server with t and newName. Only when the call reports success
 * does it apply the new name to the active session and to the stored copy. A localized toast is
 * shown either way.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData

internal suspend fun changeNickname(
    apiClient: CalvenixApiClient,
    t: String,
    newName: String,
    context: Context,
    account: State<AccountData?>,
    secureStorage: SecureStorageManager,
) {
    val result = apiClient.changeUsername(t, newName)
    if (result.isSuccess) {
        // Keep the active session and the stored copy in sync with the new username.
        val current = account.value
        // With no account loaded, the server-side change stands, but neither the session nor
        // storage is updated, and the success toast still appears.
        if (current != null) {
            SessionManager.setActiveAccount(current.copy(username = newName))
            // The stored copy is keyed by profile id, so an account without one keeps its old
            // stored username.
            current.profileid?.let { pid ->
                secureStorage.updateStoredUsername(pid, newName)
            }
        }
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "status_nick_success", "Nickname changed"), Toast.LENGTH_SHORT).show()
    } else {
        // The failure's own message is shown in preference to the localized fallback text.
        Toast.makeText(context, result.exceptionOrNull()?.message ?: CalvenixLocaleManager.getZString(context, "status_nick_error_msg", "Failed to change nickname"), Toast.LENGTH_SHORT).show()
    }
}
