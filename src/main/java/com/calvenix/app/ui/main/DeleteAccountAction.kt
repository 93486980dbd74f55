/*
 * Asks the server to delete the account, confirmed by the typed password, and records the outcome
 * in caller-owned state. The messages arrive already resolved, and a server error message takes
 * precedence over the failure text. No dialog flag is set here.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import com.calvenix.network.CalvenixApiClient

suspend fun deleteAccountAction(
    apiClient: CalvenixApiClient,
    token: String,
    passwordInput: String,
    deleteSuccessMsg: String,
    deleteFailMsg: String,
    deleteSuccessState: MutableState<Boolean>,
    deleteStatusAlertMessageState: MutableState<String>,
) {
    val res = apiClient.deleteAccount(token, passwordInput)
    if (res.isSuccess) {
        deleteSuccessState.value = true
        deleteStatusAlertMessageState.value = deleteSuccessMsg
    } else {
        deleteSuccessState.value = false
        deleteStatusAlertMessageState.value = res.exceptionOrNull()?.message ?: deleteFailMsg
    }
}
