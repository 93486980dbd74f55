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
