package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/**
 * Adapts handleCodeKey into a key-event callback, passing the platform key event from the Compose
 * KeyEvent and returning its result.
 */
internal class CodeKeyHandler(
    private val triggerActivation: (String) -> Unit,
    private val selectedTab: MutableState<Int>,
    private val codeInput: MutableState<String>,
    private val activationResult: MutableState<Triple<Boolean, String, String>?>,
    private val isChecking: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleCodeKey(
        triggerActivation,
        selectedTab,
        codeInput,
        activationResult,
        isChecking,
        event.nativeKeyEvent
    )
}

/**
 * Enter on the code step sends the typed code, unless it is empty or a check is already running.
 * Every other key goes on to the text field.
 */
internal fun handleCodeKey(
    triggerActivation: (String) -> Unit,
    selectedTab: MutableState<Int>,
    codeInput: MutableState<String>,
    activationResult: MutableState<Triple<Boolean, String, String>?>,
    isChecking: MutableState<Boolean>,
    event: android.view.KeyEvent
): Boolean {
    val isEnter = event.keyCode == android.view.KeyEvent.KEYCODE_ENTER || event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
    if (!isEnter || selectedTab.value != AcceptInviteStep.INPUT.ordinal) return false
    // Enter is consumed on key down too, so the field gets no line break.
    if (event.action != android.view.KeyEvent.ACTION_UP) return true
    val code = codeInput.value.trim()
    if (code.isEmpty() || isChecking.value) return true
    activationResult.value = null
    triggerActivation(code)
    return true
}
