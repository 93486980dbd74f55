/*
 * Clears a contact's chat room on the server, then triggers a contact-list refresh.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact

internal suspend fun clearChatAndRefresh(client: CalvenixApiClient, token: String, contact: CalvenixContact, clearScope: String, onRefreshContacts: () -> Unit) {
    client.clearChat(token = token, room = contact.room, type = clearScope)
    // Skipped if clearChat throws, since nothing here catches it.
    onRefreshContacts()
}
