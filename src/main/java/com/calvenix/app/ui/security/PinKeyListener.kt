/*
 * Turns hardware key presses into PIN entry, but only while the screen is in PIN mode and the
 * password field lacks focus. Each accepted digit is appended to the shared pin text, and then
 * completePin is called with the shared lock state. Backspace and Delete remove the last digit.
 * Both kinds of edit clear the error message, and the returned Boolean tells Compose whether the
 * event was consumed.
 */
package com.calvenix.app.ui.security

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.model.AccountData

import kotlinx.coroutines.CoroutineScope

internal class PinKeyListener(
    private val maxPinLength: Int,
    private val isPinMode: MutableState<Boolean>,
    private val passwordFieldFocused: MutableState<Boolean>,
    private val pinText: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val accountPins: List<Pair<AccountData, String>>,
    private val secureStorage: SecureStorageManager,
    private val coroutineScope: CoroutineScope,
    private val onUnlocked: () -> Unit,
    private val selectedTimeoutOption: MutableState<Int>,
    private val timeoutValue: MutableState<Int>,
    private val context: Context,
    private val pinErrorText: String,
    private val masterPasswordErrorText: String,
    private val failCount: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!isPinMode.value || passwordFieldFocused.value) return false
        // Only KeyDown counts, so one physical press that also sends KeyUp adds a single digit,
        // not two.
        if (event.type != KeyEventType.KeyDown) return false
        val ch = event.utf16CodePoint.toChar()
        return when {
            ch in '0'..'9' -> {
                // Once the PIN is full, further digits are still consumed but ignored; with
                // maxPinLength 4 and "1234" entered, a fifth digit changes nothing.
                if (pinText.value.length < maxPinLength) {
                    errorMessage.value = null
                    pinText.value += ch
                    completePin(accountPins, maxPinLength, pinText, secureStorage, coroutineScope, onUnlocked, selectedTimeoutOption, timeoutValue, context, pinErrorText, masterPasswordErrorText, failCount, isPinMode, errorMessage)
                }
                true
            }
            event.key == Key.Backspace || event.key == Key.Delete -> {
                if (pinText.value.isNotEmpty()) { errorMessage.value = null; pinText.value = pinText.value.dropLast(1) }
                true
            }
            else -> false
        }
    }
}
