/*
 * Asks the fused location provider for a single high-accuracy current fix and hands it to
 * sendLocationMessage in the given coroutine scope. The call returns at once; the outcome arrives
 * later through task listeners, which either launch the send or show a short localized toast.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun requestLocationAndSend(
    context: Context,
    apiClient: CalvenixApiClient,
    token: String?,
    room: String,
    masterKey: String,
    coroutineScope: CoroutineScope,
    chatMessages: SnapshotStateList<ChatMessage>
) {
    // The catch sees only exceptions thrown while starting the request; later results arrive only
    // through the success and failure listeners.
    try {
        val fusedClient = LocationServices.getFusedLocationProviderClient(context)
        val cts = CancellationTokenSource()
        val task = fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
        task.addOnSuccessListener { loc ->
            if (loc != null) {
                // sendLocationMessage is a suspend function, so the listener launches it in the
                // scope instead of calling it directly.
                coroutineScope.launch {
                    sendLocationMessage(apiClient, token, room, masterKey, loc, chatMessages, context)
                }
            } else {
                // A successful task can still yield a null location when no fix is available; the
                // user then sees a toast and nothing is sent.
                Toast.makeText(
                    context,
                    CalvenixLocaleManager.getZString(context, "CHAT_ERR_LOCATION", "Could not get location"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Failures append the exception message after the localized text, for example "Location
        // error: timeout".
        task.addOnFailureListener { e ->
            Toast.makeText(
                context,
                CalvenixLocaleManager.getZString(context, "CHAT_ERR_LOCATION_ERR", "Location error") + ": " + e.message,
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            CalvenixLocaleManager.getZString(context, "CHAT_ERR_LOCATION_ERR", "Location error") + ": " + e.message,
            Toast.LENGTH_SHORT
        ).show()
    }
}
