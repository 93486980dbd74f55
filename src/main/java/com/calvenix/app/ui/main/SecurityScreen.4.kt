package com.calvenix.app.ui.main

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callbacks and small state helpers for the security settings: fingerprint, timeout,
// nickname, password, panic password, wipe others, PIN and the status dialog.
private val VioletColor = Color(0xFF8B6BFF)

private fun onFingerprintToggled(
    secureStorage: SecureStorageManager,
    account: State<AccountData?>,
    isFingerprintEnabled: MutableState<Boolean>,
    checked: Boolean
) {
    val acc = accountOf(account)
    // Turning the switch on with no active account falls through to the else branch. That deletes
    // any biometric entry and leaves the switch off.
    if (checked && acc != null) {
        secureStorage.saveBiometricAccount(acc)
        setFingerprintState(isFingerprintEnabled, true)
    } else {
        secureStorage.deleteAccountByKey("account_biometric")
        setFingerprintState(isFingerprintEnabled, false)
    }
}

@Composable
private fun ColumnScope.timeoutSettingRow(
    currentTimeoutText: String,
    showTimeoutDialog: MutableState<Boolean>
) {
    SettingsRow(
        icon = Icons.Default.Lock,
        iconColor = VioletColor,
        iconBg = VioletColor.copy(alpha = 0.12f),
        title = CalvenixLocaleManager.zString("sec_row_timeout", "Verify it's you"),
        description = CalvenixLocaleManager.zString("sec_row_timeout_d", "How often calvenix will ask you to verify it's you."),
        value = currentTimeoutText,
        showDivider = true,
        onClick = { openTimeoutDialog(showTimeoutDialog) }
    )
}

private fun openTimeoutDialog(showTimeoutDialog: MutableState<Boolean>) {
    setTimeoutDialogOpen(showTimeoutDialog, true)
}

private fun openPanicPasswordDialog(showPanicPasswordDialog: MutableState<Boolean>) {
    setPanicPasswordDialogOpen(showPanicPasswordDialog, true)
}

private fun onWipeOthersToggled(
    secureStorage: SecureStorageManager,
    isWipeOthersEnabled: MutableState<Boolean>,
    account: State<AccountData?>,
    checked: Boolean
) {
    // The UI state changes first. Storage gets a null profile id when no account is active.
    setWipeOthersState(isWipeOthersEnabled, checked)
    secureStorage.setWipeOthersEnabled(checked, accountOf(account)?.profileid)
}

private fun isStatusDialogVisible(showStatusDialog: MutableState<Boolean>): Boolean = showStatusDialog.value

internal fun setStatusDialogVisible(showStatusDialog: MutableState<Boolean>, visible: Boolean) {
    showStatusDialog.value = visible
}

private fun isStatusDialogSuccess(statusDialogSuccess: MutableState<Boolean>): Boolean = statusDialogSuccess.value

internal fun setStatusDialogSuccess(statusDialogSuccess: MutableState<Boolean>, success: Boolean) {
    statusDialogSuccess.value = success
}

private fun statusDialogMessageValue(statusDialogMessage: MutableState<String>): String = statusDialogMessage.value

internal fun setStatusDialogMessage(statusDialogMessage: MutableState<String>, message: String) {
    statusDialogMessage.value = message
}

private fun closeNicknameDialog(showNicknameDialog: MutableState<Boolean>) {
    setNicknameDialogOpen(showNicknameDialog, false)
}

private fun saveNickname(
    scope: CoroutineScope,
    context: Context,
    account: State<AccountData?>,
    apiClient: CalvenixApiClient,
    username: MutableState<String>,
    secureStorage: SecureStorageManager,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    newName: String
) {
    val token = accountOf(account)?.tokenuuid
    // With no session token, no request is made and an error status dialog is shown instead.
    if (token != null) {
        // The network update runs in the caller's scope. Its result is reported through the same
        // status dialog state passed in here.
        scope.launch {
            updateNickname(apiClient, token, newName, context, username, account, secureStorage, statusDialogSuccess, statusDialogMessage, showStatusDialog)
        }
    } else {
        setStatusDialogSuccess(statusDialogSuccess, false)
        setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "SEC_ERR_NO_SESSION", "No active session found"))
        setStatusDialogVisible(showStatusDialog, true)
    }
}

private fun closePasswordDialog(showPasswordDialog: MutableState<Boolean>) {
    setPasswordDialogOpen(showPasswordDialog, false)
}

private fun changePassword(
    scope: CoroutineScope,
    context: Context,
    account: State<AccountData?>,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    currentPassword: String,
    newPassword: String
) {
    val token = accountOf(account)?.tokenuuid
    // May be null even when a token exists; it is passed through to the request unchanged.
    val profileId = accountOf(account)?.profileid
    if (token != null) {
        scope.launch {
            changePasswordRequest(apiClient, token, currentPassword, newPassword, profileId, secureStorage, context, account, statusDialogSuccess, statusDialogMessage, showStatusDialog)
        }
    } else {
        setStatusDialogSuccess(statusDialogSuccess, false)
        setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "SEC_ERR_NO_SESSION", "No active session found"))
        setStatusDialogVisible(showStatusDialog, true)
    }
}

private fun closePanicPasswordDialog(showPanicPasswordDialog: MutableState<Boolean>) {
    setPanicPasswordDialogOpen(showPanicPasswordDialog, false)
}

private fun onPanicPasswordSet(
    secureStorage: SecureStorageManager,
    context: Context,
    account: State<AccountData?>,
    isPanicPasswordSet: MutableState<Boolean>,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    unused: String,
    newPanicPassword: String
) {
    val currentAcc = accountOf(account)
    val profileId = currentAcc?.profileid
    // Both the stored panic password and the active session account are updated, so the in-memory
    // account matches storage. The session copy differs only in panicpassword.
    if (profileId != null && currentAcc != null) {
        secureStorage.updateStoredPanicPassword(profileId, newPanicPassword)
        SessionManager.setActiveAccount(currentAcc.copy(panicpassword = newPanicPassword))
        setPanicPasswordSetState(isPanicPasswordSet, true)
        setStatusDialogSuccess(statusDialogSuccess, true)
        setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "status_panic_success", "Successfully Panic Password Set"))
    } else {
        setStatusDialogSuccess(statusDialogSuccess, false)
        setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "SEC_ERR_NO_SESSION", "No active session found"))
    }
    // Shown in both branches so the user always gets feedback, whether the password was saved or
    // not.
    setStatusDialogVisible(showStatusDialog, true)
}

private fun closeChangePinDialog(showChangePinDialog: MutableState<Boolean>) {
    setChangePinDialogOpen(showChangePinDialog, false)
}

private fun onPinChanged(
    context: Context,
    currentPin: MutableState<String>,
    account: State<AccountData?>,
    secureStorage: SecureStorageManager,
    isPinUnlockEnabled: MutableState<Boolean>,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    newPin: String
) {
    val isSetup = currentPinValue(currentPin).isEmpty()
    setCurrentPinValue(currentPin, newPin)
    accountOf(account)?.let { currentActiveAcc ->
        val oldPin = currentActiveAcc.profileid?.let { secureStorage.getPinForProfile(it) }
        // The stored entry is keyed by the PIN itself, so the one under the old PIN is removed
        // before saving under the new one. Otherwise the old PIN would still match an entry.
        if (oldPin != null && oldPin.isNotEmpty()) {
            secureStorage.deleteAccountByKey("account_pin_$oldPin")
        }
        // Drops the password-keyed entry for this profile, so the account stays stored only under
        // the new PIN.
        currentActiveAcc.profileid?.let { secureStorage.deleteAccountByKey("account_pass_$it") }
        secureStorage.saveAccount(newPin, currentActiveAcc)
        secureStorage.setPinUnlockEnabled(true, currentActiveAcc.profileid)
        setPinUnlockState(isPinUnlockEnabled, true)
    }
    // Runs whether or not an active account existed; the PIN state update above is skipped when it
    // is null.
    setStatusDialogSuccess(statusDialogSuccess, true)
    setStatusDialogMessage(
        statusDialogMessage,
        if (isSetup) {
            CalvenixLocaleManager.getZString(context, "status_pin_success_setup", "Successfully PIN Set")
        } else {
            CalvenixLocaleManager.getZString(context, "status_pin_success", "Successfully PIN Changed")
        }
    )
    setStatusDialogVisible(showStatusDialog, true)
}

private fun closeViewPinDialog(showViewPinDialog: MutableState<Boolean>) {
    setViewPinDialogOpen(showViewPinDialog, false)
}

private fun closeTimeoutDialog(showTimeoutDialog: MutableState<Boolean>) {
    setTimeoutDialogOpen(showTimeoutDialog, false)
}

private fun onTimeoutSaved(
    secureStorage: SecureStorageManager,
    context: Context,
    inactivityTimeout: MutableState<Int>,
    neverAskAgain: MutableState<Boolean>,
    account: State<AccountData?>,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    newTimeout: Int,
    isNever: Boolean
) {
    // Screen state is set before it is persisted, so the row reflects the new value at once. A
    // null profile id is passed through to storage.
    setInactivityTimeoutState(inactivityTimeout, newTimeout)
    setNeverAskAgainState(neverAskAgain, isNever)
    secureStorage.setInactivityTimeout(newTimeout, accountOf(account)?.profileid)
    secureStorage.setNeverAskAgainEnabled(isNever, accountOf(account)?.profileid)
    setStatusDialogSuccess(statusDialogSuccess, true)
    setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "status_timeout_success", "Successfully Inactivity Settings Saved"))
    setStatusDialogVisible(showStatusDialog, true)
}

private fun closeStatusDialog(showStatusDialog: MutableState<Boolean>) {
    setStatusDialogVisible(showStatusDialog, false)
}
