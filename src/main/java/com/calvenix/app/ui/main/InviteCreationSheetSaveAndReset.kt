/*
 * Writes any pending expiry and capacity edits for the current invite, using the same diff rule as
 * the dismiss path. It then returns every sheet field to its starting values, so the next invite
 * begins at step 1. The save must run before the reset, because the reset clears inviteId and the
 * last-saved snapshot that the comparison reads.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import com.calvenix.app.SessionManager
import com.calvenix.network.CalvenixApiClient

// Persist any pending expiry/capacity diffs for the live invite then reset all state back to defaults.
internal suspend fun saveInviteChangesAndReset(
    inviteId: MutableState<Int?>,
    expiresDays: MutableState<String>,
    lastSavedExpiresDays: MutableState<String>,
    maxUsers: MutableState<Int>,
    lastSavedMaxUsers: MutableState<Int>,
    isUnlimUsers: MutableState<Boolean>,
    lastSavedIsUnlimUsers: MutableState<Boolean>,
    currentStep: MutableState<Int>,
    inviteWho: MutableState<String>,
    contactName: MutableState<String>,
    shareMethod: MutableState<String>,
    inviteCode: MutableState<String>,
    activePicker: MutableState<String>
) {
    val inviteIdVal = inviteId.value
    if (inviteIdVal != null) {
        // Only persist when the user actually changed anything since the last save point.
        val expiryChanged = expiresDays.value != lastSavedExpiresDays.value
        val capacityChanged = maxUsers.value != lastSavedMaxUsers.value ||
            isUnlimUsers.value != lastSavedIsUnlimUsers.value
        if (expiryChanged || capacityChanged) {
            // The token is null when no account is active, and it is passed on as it is.
            val token = SessionManager.activeAccount?.tokenuuid
            val client = CalvenixApiClient()
            client.updateInvite(
                tokenuuid = token,
                inviteId = inviteIdVal,
                expiresDays = if (expiryChanged) expiresDays.value else null,
                maxUsers = if (capacityChanged) { if (isUnlimUsers.value) -1 else maxUsers.value } else null
            )
        }
    }
    // reset full state
    currentStep.value = 1
    inviteWho.value = "one"
    contactName.value = ""
    shareMethod.value = "qr"
    expiresDays.value = "30"
    maxUsers.value = 1
    isUnlimUsers.value = false
    inviteCode.value = ""
    inviteId.value = null
    activePicker.value = ""
    // The last-saved expiry is reset to an empty string, not "30", so a later save with the
    // default "30" would count expiry as changed.
    lastSavedExpiresDays.value = ""
    lastSavedMaxUsers.value = 1
    lastSavedIsUnlimUsers.value = false
}
