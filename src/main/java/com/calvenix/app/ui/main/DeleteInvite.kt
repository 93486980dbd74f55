/*
 * Deletes an invite by setting its status to "Deleted" through the API. On success it runs the
 * caller's refresh callback and shows a localized toast; on failure it shows only an error toast.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.widget.Toast
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixInvite

internal suspend fun deleteInvite(client: CalvenixApiClient, target: CalvenixInvite, onInviteUpdated: () -> Unit, context: Context) {
    // With no active account, null is passed as the token uuid.
    val accountUUID = SessionManager.activeAccount?.tokenuuid
    val res = client.updateInvite(accountUUID, target.id, status = "Deleted")
    if (res.isSuccess) { 
        onInviteUpdated()
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_DELETED", "Invite deleted"), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_ERR_DELETE", "Deletion error"), Toast.LENGTH_SHORT).show()
    }
}
