/*
 * Blocks or unblocks a contact depending on nv, then refreshes the contact list.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient

internal suspend fun setContactBlocked(client: CalvenixApiClient, token: String, cid: Int, nv: Boolean, onRefreshContacts: () -> Unit) {
    if (nv) client.blockContact(token = token, cid = cid)
    else client.unblockContact(token = token, cid = cid)
    // Not reached if the block or unblock call throws.
    onRefreshContacts()
}
