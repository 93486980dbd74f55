package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// When the custom-contact mode expands, wait for the layout to settle, then focus the name field.
internal suspend fun focusContactNameAfterDelay(
    contactNameMode: String,
    focusRequester: FocusRequester,
    isContactExpanded: MutableState<Boolean>
) {
    if (contactNameMode == "custom" && isContactExpanded.value) {
        // Gives the expanded field time to attach before focus is requested.
        delay(150)
        // requestFocus throws if the requester is not attached; the field then stays unfocused.
        try { focusRequester.requestFocus() } catch (_: Exception) {}
    }
}
