/*
 * Click callback that toggles a contact in the shared selection list, deciding by the isSelected
 * flag captured when it was built.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.calvenix.network.CalvenixContact

internal class ToggleMemberAction(
    private val isSelected: Boolean,
    private val selectedMembers: SnapshotStateList<CalvenixContact>,
    private val contact: CalvenixContact
) : () -> Unit {
    override fun invoke() {
        if (isSelected) {
            // Matches by profile id, so every entry with that id is dropped.
            selectedMembers.removeAll { contactItem -> contactItem.toProfileId == contact.toProfileId }
            return
        }
        selectedMembers.add(contact)
    }
}
