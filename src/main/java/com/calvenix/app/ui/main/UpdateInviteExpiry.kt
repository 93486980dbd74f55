/*
 * Sends a new expiry value through the API for the invite held in the menu selection state. On
 * success it runs the caller's refresh callback and shows a localized toast; on failure it shows
 * an error toast.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixInvite

internal suspend fun updateInviteExpiry(
    client: CalvenixApiClient,
    valStr: String,
    onInviteUpdated: () -> Unit,
    context: Context,
    selectedInviteForMenu: MutableState<CalvenixInvite?>
) {
    val accountUUID = SessionManager.activeAccount?.tokenuuid
    // A selected invite must be set before this is called, or the !! throws a
    // NullPointerException.
    val invId = selectedInviteForMenu.value!!.id
    val res = client.updateInvite(accountUUID, invId, valStr)
    if (res.isSuccess) {
        onInviteUpdated()
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_EXPIRY_UPDATED", "Expiry updated"), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_ERR_EXPIRY", "Error changing expiry"), Toast.LENGTH_SHORT).show()
    }
}
