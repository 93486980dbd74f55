/*
 * Renders one row of a lazy contact list. It takes the contact at the given index and reads its
 * online flag from the shared presence map by profile id. It then gives ContactCard callbacks that
 * store that contact as the chat or selected contact.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.calvenix.network.PresenceInfo
import com.calvenix.network.CalvenixContact

internal class ContactListItemContent(
    private val items: List<CalvenixContact>,
    private val presenceProfiles: SnapshotStateMap<Int, PresenceInfo>,
    private val chatContact: MutableState<CalvenixContact?>,
    private val selectedContact: MutableState<CalvenixContact?>
) {
    @Composable
    fun LazyItemScope.ItemContent(index: Int) {
        val contact = items.get(index)
        // A missing presence entry, or an online value that isn't true, counts as offline.
        val isOnline = presenceProfiles.get(contact.toProfileId)?.online == true
        val onContactClick = remember(contact) { SetChatContactAction(contact, chatContact) }
        val onContactSelect = remember(contact) { SetSelectedContactAction(contact, selectedContact) }
        ContactCard(
            contact = contact,
            isOnline = isOnline,
            onClick = onContactClick,
            onSelect = onContactSelect
        )
    }
}
