/*
 * Switch-change callback that toggles a contact in the shared selection just as ToggleMemberAction
 * does. The captured isSelected flag decides between removing and adding, and the Boolean argument
 * is not read.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.calvenix.network.CalvenixContact

internal class ToggleMemberSwitch(
    private val isSelected: Boolean,
    private val selectedMembers: SnapshotStateList<CalvenixContact>,
    private val contact: CalvenixContact
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (isSelected) {
            selectedMembers.removeAll { contactItem -> contactItem.toProfileId == contact.toProfileId }
            return
        }
        selectedMembers.add(contact)
    }
}
