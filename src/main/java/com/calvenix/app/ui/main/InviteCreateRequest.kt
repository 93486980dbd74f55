/*
 * Sends a new invite's settings to the server through CalvenixApiClient.createInvite and writes
 * the outcome back into Compose state owned by the caller. The caller passes every form field as a
 * MutableState, and the function reads their current values to build the request. A response with
 * success == true fills inviteId and inviteCode, records the submitted expiry and user limit as
 * the last saved values, and moves currentStep to 4. A server refusal, a failed result or a thrown
 * exception instead ends in a long Toast, and the success-branch state is not written.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.network.CalvenixApiClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Must run in a coroutine; pid is passed through unchanged and may be null.
 */
internal suspend fun submitInviteCreate(
    tokenuuid: String,
    pid: Int?,
    context: Context,
    expiresDays: MutableState<String>,
    isUnlimUsers: MutableState<Boolean>,
    maxUsers: MutableState<Int>,
    contactName: MutableState<String>,
    inviteWho: MutableState<String>,
    contactNameMode: MutableState<String>,
    nameMode: MutableState<String>,
    nameCustom: MutableState<String>,
    photoMode: MutableState<String>,
    avatarIndex: MutableState<Int>,
    inviteId: MutableState<Int?>,
    inviteCode: MutableState<String>,
    lastSavedExpiresDays: MutableState<String>,
    lastSavedMaxUsers: MutableState<Int>,
    lastSavedIsUnlimUsers: MutableState<Boolean>,
    currentStep: MutableState<Int>,
) {
    val apiClient = CalvenixApiClient()
    try {
        Log.d("InviteCreate", "Calling apiClient.createInvite...")
        // contactName is sent only when inviteWho is "one", contactNameMode is "custom" and the
        // text is not blank, otherwise null; with "one", "custom" and "  " it is still null.
        // nameCustom is sent only when nameMode is "custom".
        val result = apiClient.createInvite(
            tokenuuid = tokenuuid,
            expiresDays = expiresDays.value,
            // -1 tells the server the invite has no user limit
            maxUsers = if (isUnlimUsers.value) -1 else maxUsers.value,
            contactName = contactName.value.takeIf { inviteWho.value == "one" && contactNameMode.value == "custom" && it.isNotBlank() },
            pid = pid,
            contactNameMode = contactNameMode.value,
            nameMode = nameMode.value,
            nameCustom = nameCustom.value.takeIf { nameMode.value == "custom" },
            photoMode = photoMode.value,
            avatarIndex = avatarIndex.value,
        )
        Log.d("InviteCreate", "API result: isSuccess=${result.isSuccess}")
        result.fold(
            onSuccess = { resp ->
                Log.d("InviteCreate", "Response: success=${resp?.success} id=${resp?.invite?.id} code=${resp?.invite?.code} err=${resp?.error_desc}")
                if (resp?.success == true) {
                    // A response without an invite leaves inviteId null and inviteCode as an empty
                    // string.
                    inviteId.value = resp.invite?.id
                    inviteCode.value = resp.invite?.code ?: ""
                    lastSavedExpiresDays.value = expiresDays.value
                    // The raw counter is stored, not the -1 that was sent: with isUnlimUsers true
                    // and maxUsers 5, the server gets -1 while lastSavedMaxUsers becomes 5 and
                    // lastSavedIsUnlimUsers true.
                    lastSavedMaxUsers.value = maxUsers.value
                    lastSavedIsUnlimUsers.value = isUnlimUsers.value
                    currentStep.value = 4
                } else {
                    // Message priority is the server's description, then its error code, then the
                    // localized fallback text.
                    val errMsg = resp?.error_desc ?: resp?.error_code ?: CalvenixLocaleManager.getZString(context, "INV_CREATE_ERR_SAVE", "Failed to save invite")
                    Log.e("InviteCreate", "Server returned success=false: $errMsg")
                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
                }
            },
            onFailure = { e ->
                // The API returns a cancelled request as a failure; it is passed on, not shown.
                if (e is CancellationException) throw e
                Log.e("InviteCreate", "Result is failure: ${e.message}", e)
                Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_CREATE_ERR_API", "API Error") + ": ${e.message ?: "Unknown error"}", Toast.LENGTH_LONG).show()
            }
        )
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so without this rethrow the catch below
        // would swallow coroutine cancellation and show an error Toast.
        throw e
    } catch (e: Exception) {
        Log.e("InviteCreate", "Exception during createInvite", e)
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_CREATE_ERR_GENERIC", "Error") + ": ${e.message}", Toast.LENGTH_LONG).show()
    }
}
