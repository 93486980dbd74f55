/*
 * Deletes a contact and refreshes the contact list.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient

internal suspend fun deleteContactAndRefresh(client: CalvenixApiClient, token: String, cid: Int, onRefreshContacts: () -> Unit) {
    // Failures are ignored, so the list refreshes either way.
    try { client.deleteContact(token = token, cid = cid) } catch (_: Exception) {}
    onRefreshContacts()
}
