/*
 * Stores a fixed contact into a chat-contact state holder when invoked, as a reusable no-argument
 * callback.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import com.calvenix.network.CalvenixContact

internal class SetChatContactAction(
    private val contact: CalvenixContact,
    private val chatContact: MutableState<CalvenixContact?>
) : () -> Unit {
    override fun invoke() {
        chatContact.value = contact
    }
}
