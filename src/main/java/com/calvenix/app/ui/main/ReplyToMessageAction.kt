/*
 * When invoked, sets the given message as the current reply target, replacing any earlier one.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState

class ReplyToMessageAction(
    private val msg: ChatMessage,
    private val replyingToMessage: MutableState<ChatMessage?>,
) {
    operator fun invoke() {
        replyingToMessage.value = msg
    }
}
