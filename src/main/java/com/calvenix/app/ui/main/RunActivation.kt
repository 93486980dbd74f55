/*
 * Sends an invite code to the API with the active account's token, then clears isChecking and
 * publishes the outcome. The outcome is a Triple of success flag, user-facing message and
 * untranslated debug details. A server answer becomes a success message naming the contact or a
 * localized error chosen by error code. A failed Result becomes a network message, and a thrown
 * exception becomes a generic message. This function never sets isChecking to true.
 */
package com.calvenix.app.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.network.CalvenixApiClient

internal suspend fun runActivation(
    apiClient: CalvenixApiClient,
    code: String,
    context: Context,
    isChecking: MutableState<Boolean>,
    activationResult: MutableState<Triple<Boolean, String, String>?>
) {
    try {
        // The token is null when no account is active, and it is still sent.
        val authToken = SessionManager.activeAccount?.tokenuuid

        // The code is trimmed here as well, so callers may pass untrimmed input.
        val result = apiClient.activateInvite(authToken, code.trim())
        // This is cleared before the Result is handled, so both fold branches end with no check
        // running.
        isChecking.value = false

        result.fold(
            onSuccess = { response ->
                if (response.success) {
                    // The name falls back from display name to username to "Unknown". For example,
                    // a null displayName and a toUsername of "u1" gives "u1".
                    val name = response.contact?.displayName ?: response.contact?.toUsername ?: "Unknown"
                    val template = CalvenixLocaleManager.getZString(context, "accept_invite_success_msg", "Connected with {name}!")
                    // With the default template and the name "u1", this yields "Connected with
                    // u1!".
                    val successMsg = template.replace("{name}", name)
                    // The debug text only lists ids and the room, and nothing in it is localized.
                    val debugInfo = "contact.id=${response.contact?.id}, room=${response.contact?.room}, creator.id=${response.creatorContact?.id}"
                    activationResult.value = Triple(true, successMsg, debugInfo)
                } else {
                    // The raw code and description go into the debug text, while the message shown
                    // to the user is chosen below.
                    val errorCode = response.error_code ?: "UNKNOWN"
                    val errorDesc = response.error_desc ?: CalvenixLocaleManager.getZString(context, "ACCEPT_ERR_ACTIVATION", "Activation failed")
                    val debugInfo = "code=$errorCode | desc=$errorDesc"

                    // Known codes map to their own localized strings. For any other code, the
                    // server's description is shown unless it is empty or exactly "Activation
                    // failed", in which case the generic retry message is used.
                    val localizedError = when (errorCode) {
                        "ERR_EXPIRED" -> CalvenixLocaleManager.getZString(context, "accept_invite_err_expired", "This invite has expired.")
                        "ERR_NOT_FOUND" -> CalvenixLocaleManager.getZString(context, "accept_invite_err_not_found", "Invite code not found.")
                        "ERR_MAX_ACTIVATIONS" -> CalvenixLocaleManager.getZString(context, "accept_invite_err_max", "This invite has reached its maximum activations.")
                        "ERR_SELF_INVITE" -> CalvenixLocaleManager.getZString(context, "accept_invite_err_self", "You cannot activate your own invite.")
                        "ERR_CREATOR_INVALID" -> CalvenixLocaleManager.getZString(context, "accept_invite_err_creator", "The invite creator's account is no longer valid.")
                        "ERR_MISSING_CODE" -> CalvenixLocaleManager.getZString(context, "accept_invite_err_missing_code", "Please enter a valid invite code.")
                        "ERR_UNAUTHORIZED" -> CalvenixLocaleManager.getZString(context, "accept_invite_err_unauthorized", "You need to be logged in to activate an invite.")
                        "ERR_INTERNAL_SERVER" -> CalvenixLocaleManager.getZString(context, "accept_invite_err_server", "Server error. Please try again later.")
                        else -> if (errorDesc.isNotEmpty() && errorDesc != "Activation failed") errorDesc
                                else CalvenixLocaleManager.getZString(context, "accept_invite_err_generic", "Activation failed. Please try again.")
                    }
                    activationResult.value = Triple(false, localizedError, debugInfo)
                }
            },
            onFailure = { e ->
                val cause = e.message ?: CalvenixLocaleManager.getZString(context, "ACCEPT_ERR_NO_DETAILS", "no details")
                val networkErrMsg = CalvenixLocaleManager.getZString(context, "accept_invite_err_network", "Could not connect to server. Check your internet and try again.")
                val debugInfo = "exception=$cause"
                activationResult.value = Triple(false, networkErrMsg, debugInfo)
            }
        )
    } catch (e: Exception) {
        // This catches exceptions thrown outside the Result, such as from the call itself or a
        // string lookup, so isChecking is cleared here too in case the throw came before the
        // earlier reset.
        isChecking.value = false
        val errCheckingMsg = CalvenixLocaleManager.getZString(context, "accept_invite_err_unexpected", "Something went wrong. Please try again.")
        // The exception's class name is kept so failures can be told apart in the debug text.
        val debugInfo = "catch=${e.javaClass.simpleName}: ${e.message}"
        activationResult.value = Triple(false, errCheckingMsg, debugInfo)
    }
}
