/*
 * Sends an update for an existing invite only when its expiry or capacity differs from the
 * last-saved snapshot, then closes the sheet. onDismiss runs whether or not there is an invite id
 * or any change, and the result of updateInvite is not read here.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import com.calvenix.app.SessionManager
import com.calvenix.network.CalvenixApiClient

// Compare current expiry/capacity to last-saved values, persist diffs, then invoke onDismiss.
internal suspend fun saveInviteChangesAndDismiss(
    onDismiss: () -> Unit,
    inviteId: MutableState<Int?>,
    expiresDays: MutableState<String>,
    lastSavedExpiresDays: MutableState<String>,
    maxUsers: MutableState<Int>,
    lastSavedMaxUsers: MutableState<Int>,
    isUnlimUsers: MutableState<Boolean>,
    lastSavedIsUnlimUsers: MutableState<Boolean>
) {
    val inviteIdVal = inviteId.value
    if (inviteIdVal != null) {
        val expiryChanged = expiresDays.value != lastSavedExpiresDays.value
        // Turning unlimited on or off counts as a capacity change even when maxUsers stays the
        // same, for example 5 limited versus 5 unlimited.
        val capacityChanged = maxUsers.value != lastSavedMaxUsers.value ||
            isUnlimUsers.value != lastSavedIsUnlimUsers.value
        if (expiryChanged || capacityChanged) {
            val token = SessionManager.activeAccount?.tokenuuid
            val client = CalvenixApiClient()
            // Fields that did not change are sent as null, and unlimited capacity is sent as -1,
            // so maxUsers 5 with unlimited on sends -1.
            client.updateInvite(
                tokenuuid = token,
                inviteId = inviteIdVal,
                expiresDays = if (expiryChanged) expiresDays.value else null,
                maxUsers = if (capacityChanged) { if (isUnlimUsers.value) -1 else maxUsers.value } else null
            )
        }
    }
    onDismiss()
}
