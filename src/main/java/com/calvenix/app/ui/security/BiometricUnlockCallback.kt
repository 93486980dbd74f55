/*
 * Bridges a biometric prompt to the lock screen. A successful scan asks the secure storage for a
 * biometric login, and any non-null result goes with the timeout state to doUnlock. A rejected
 * scan passes the shared failure count, PIN and error state to handleFail.
 */
package com.calvenix.app.ui.security

import android.content.Context

import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState

import com.calvenix.crypto.SecureStorageManager

import kotlinx.coroutines.CoroutineScope

internal class BiometricUnlockCallback(
    private val secureStorage: SecureStorageManager,
    private val coroutineScope: CoroutineScope,
    private val onUnlocked: () -> Unit,
    private val selectedTimeoutOption: MutableState<Int>,
    private val timeoutValue: MutableState<Int>,
    private val context: Context,
    private val pinErrorText: String,
    private val masterPasswordErrorText: String,
    private val failCount: MutableState<Int>,
    private val isPinMode: MutableState<Boolean>,
    private val pinText: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        // When loginWithBiometric returns null, nothing else runs, so the screen neither unlocks
        // nor shows an error.
        secureStorage.loginWithBiometric()?.let { doUnlock(secureStorage, coroutineScope, onUnlocked, selectedTimeoutOption, timeoutValue, it) }
    }
    override fun onAuthenticationFailed() {
        handleFail(secureStorage, context, pinErrorText, masterPasswordErrorText, failCount, isPinMode, pinText, errorMessage)
    }
}
