/*
 * Deletes a contact, then clears the open chat, closes the sub-screen and refreshes contacts.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact

internal suspend fun deleteContactAndClose(client: CalvenixApiClient, token: String, cid: Int, chatContact: MutableState<CalvenixContact?>, onSubScreenOpenChanged: (Boolean) -> Unit, onRefreshContacts: () -> Unit) {
    // Exceptions are swallowed, so the UI still closes when deletion fails.
    try { client.deleteContact(token = token, cid = cid) } catch (_: Exception) {}
    chatContact.value = null
    onSubScreenOpenChanged(false)
    onRefreshContacts()
}
