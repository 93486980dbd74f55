/*
 * Sends the mute setting for a contact, then refreshes contacts.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient

internal suspend fun setMuteNotifications(client: CalvenixApiClient, token: String, cid: Int, nv: Boolean, onRefreshContacts: () -> Unit) {
    client.setMuteNotifications(token = token, cid = cid, nv = nv)
    // Skipped if the call throws.
    onRefreshContacts()
}
