/*
 * Saves changes to an existing invite, identified by editInvite.id, through
 * CalvenixApiClient.updateInvite, following the same flow as submitInviteCreate. Form values come
 * from the caller's MutableStates, with the same rules for the unlimited limit and the optional
 * contact and custom names. A response with success == true refreshes inviteCode and inviteId,
 * records the submitted expiry and limit as last saved, and sets currentStep to 4. Any other
 * outcome shows a long Toast, and the success-branch state is not written.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixInvite
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun submitInviteUpdate(
    editInvite: CalvenixInvite,
    tokenuuid: String,
    context: Context,
    expiresDays: MutableState<String>,
    isUnlimUsers: MutableState<Boolean>,
    maxUsers: MutableState<Int>,
    contactNameMode: MutableState<String>,
    contactName: MutableState<String>,
    inviteWho: MutableState<String>,
    nameMode: MutableState<String>,
    nameCustom: MutableState<String>,
    photoMode: MutableState<String>,
    avatarIndex: MutableState<Int>,
    inviteCode: MutableState<String>,
    inviteId: MutableState<Int?>,
    lastSavedExpiresDays: MutableState<String>,
    lastSavedMaxUsers: MutableState<Int>,
    lastSavedIsUnlimUsers: MutableState<Boolean>,
    currentStep: MutableState<Int>,
) {
    val apiClient = CalvenixApiClient()
    try {
        Log.d("InviteEdit", "Calling updateInvite id=${editInvite.id}")
        // The optional fields follow the create rules: contactName is sent only for "one" with
        // "custom" mode and non-blank text, and nameCustom only when nameMode is "custom".
        val result = apiClient.updateInvite(
            tokenuuid = tokenuuid,
            inviteid = editInvite.id,
            expiresDays = expiresDays.value,
            // -1 tells the server the invite has no user limit
            maxUsers = if (isUnlimUsers.value) -1 else maxUsers.value,
            contactNameMode = contactNameMode.value,
            contactName = contactName.value.takeIf { inviteWho.value == "one" && contactNameMode.value == "custom" && it.isNotBlank() },
            nameMode = nameMode.value,
            nameCustom = nameCustom.value.takeIf { nameMode.value == "custom" },
            photoMode = photoMode.value,
            avatarIndex = avatarIndex.value,
        )
        result.fold(
            onSuccess = { resp ->
                if (resp?.success == true) {
                    // If the response carries no invite, the code and id already held by
                    // editInvite are kept instead of being cleared.
                    inviteCode.value = resp.invite?.code ?: editInvite.code
                    inviteId.value = resp.invite?.id ?: editInvite.id
                    lastSavedExpiresDays.value = expiresDays.value
                    // As in create, the raw counter is saved even when unlimited: maxUsers 10 with
                    // isUnlimUsers true sends -1 but saves 10.
                    lastSavedMaxUsers.value = maxUsers.value
                    lastSavedIsUnlimUsers.value = isUnlimUsers.value
                    currentStep.value = 4
                } else {
                    // Unlike create, error_code is not consulted and nothing is logged; only
                    // error_desc or the localized update fallback is shown.
                    Toast.makeText(context, resp?.error_desc ?: CalvenixLocaleManager.getZString(context, "INV_CREATE_ERR_UPDATE", "Failed to update invite"), Toast.LENGTH_LONG).show()
                }
            },
            onFailure = { e ->
                // The API returns a cancelled request as a failure; it is passed on, not shown.
                if (e is CancellationException) throw e
                Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_CREATE_ERR_API", "API Error") + ": ${e.message ?: "Unknown error"}", Toast.LENGTH_LONG).show()
            }
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being caught by the general
        // Exception handler below.
        throw e
    } catch (e: Exception) {
        Log.e("InviteEdit", "Exception during updateInvite", e)
        // Any other exception, including one thrown inside the fold handlers, is logged and shown
        // after the generic localized prefix.
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_CREATE_ERR_GENERIC", "Error") + ": ${e.message}", Toast.LENGTH_LONG).show()
    }
}
