/*
 * Collects a PIN of 4 to 6 digits and an optional biometric choice. It then stores the account
 * pending in SessionSetupManager and makes it the active session. The screen passes keystrokes to
 * onPinInput and ends with submit or skip. Both of these clear the shared pendingAccountData
 * before calling onComplete, so a second call finds nothing to save.
 */
package com.calvenix.app.ui.signing.setup

import android.content.Context
import androidx.lifecycle.ViewModel
import com.calvenix.app.SessionManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.session.SessionSetupManager
import kotlinx.coroutines.flow.MutableStateFlow

class SetupPinViewModel : ViewModel() {
    val pin = MutableStateFlow("")
    val isBiometricEnabled = MutableStateFlow(false)
    val errorMessage = MutableStateFlow<String?>(null)

    fun onPinInput(input: String) {
        // Length is checked before filtering, so input over six characters is ignored entirely and
        // the old pin stays. Shorter input keeps only its digits, so "12a4" becomes "124".
        if (input.length <= 6) {
            pin.value = input.filter { it.isDigit() }
            errorMessage.value = null
        }
    }

    fun toggleBiometrics(enabled: Boolean) {
        isBiometricEnabled.value = enabled
    }

    fun submit(context: Context, onComplete: () -> Unit) {
        val p = pin.value
        if (p.length < 4 || p.length > 6) {
            errorMessage.value = "PIN must be 4 to 6 digits."
            return
        }
        
        // With no pending account, nothing is saved and the flow simply completes.
        val accountToSetup = SessionSetupManager.pendingAccountData ?: run {
            onComplete()
            return
        }
        
        val storage = SecureStorageManager(context)

        // Check for duplicate PIN
        val existing = storage.loginWithPin(p)
        // A PIN already tied to the same username is allowed, so running setup again for one
        // account does not trip this check.
        if (existing != null && existing.username != accountToSetup.username) {
            errorMessage.value = "This PIN is already used by another account."
            return
        }

        storage.saveAccount(p, accountToSetup)
        storage.setNewUser(true, accountToSetup.profileid)
        if (isBiometricEnabled.value) {
            storage.saveBiometricAccount(accountToSetup)
        }

        SessionManager.setActiveAccount(accountToSetup)
        // A null profile id is stored as -1.
        storage.setLastLoggedInProfileId(accountToSetup.profileid ?: -1)

        SessionSetupManager.pendingAccountData = null
        onComplete()
    }

    fun skip(context: Context, onComplete: () -> Unit) {
        val pending = SessionSetupManager.pendingAccountData
        if (pending != null) {
            val storage = SecureStorageManager(context)
            storage.savePasswordOnlyAccount(pending)
            storage.setNewUser(true, pending.profileid)
            SessionManager.setActiveAccount(pending)
            storage.setLastLoggedInProfileId(pending.profileid ?: -1)
        }
        
        // This is cleared even when nothing was pending, so onComplete always follows.
        SessionSetupManager.pendingAccountData = null
        onComplete()
    }
}
