/*
 * A callback that, when invoked, sets the selected-contact state to the captured contact.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import com.calvenix.network.CalvenixContact

internal class SetSelectedContactAction(
    private val contact: CalvenixContact,
    private val selectedContact: MutableState<CalvenixContact?>
) : () -> Unit {
    override fun invoke() {
        // Writing to MutableState lets Compose readers of it recompose.
        selectedContact.value = contact
    }
}
