package com.calvenix.app.service

import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Deferred decline: publishes to call/<room>/decline, then reports "reject" to the API; a failure
 * in either step is swallowed.
 */
internal class PublishDeclineAction(
    private val service: CalvenixConnectionService,
    private val callId: Int,
    private val room: String,
    private val calleeProfileId: Int,
) : suspend () -> Unit {
        override suspend fun invoke() {
                // Decline diferito 1.5s: se nel frattempo la call è stata
                // risposta o è già ATTIVA — in quel caso annulla.
                delay(1500)
                // An answer to this callId, or any active call, cancels the whole decline.
                if (CalvenixConnectionService.answeredCallId == callId || ActiveCall.isActive()) {
                    CallFlowLogger.log("Service", "declineCall", "decline CANCELLED — call answered/active", "callId" to callId)
                    return
                }

                // A failed publish is only logged; the API update still runs.
                try {
                    val json = JSONObject().apply {
                        put("senderId", calleeProfileId)
                        put("callId", callId)
                        put("reason", "declined")
                    }
                    service.mqttClient.publish("call/$room/decline", json.toString().toByteArray(Charsets.UTF_8))
                    CallFlowLogger.log("Service", "declineCall", "decline published to caller", "room" to room)
                } catch (e: Exception) {
                    CallFlowLogger.log("Service", "declineCall", "decline publish FAILED", "err" to (e.message ?: "?"))
                }
                try {
                    // An empty saved token is passed as null.
                    val tok = service.savedToken.ifEmpty { null }
                    CalvenixApiClient().updateCall(tok, callId, "reject")
                } catch (e: Exception) {}
                // Rechecked on Main because a call may have become active during the network
                // calls.
                withContext(Dispatchers.Main) {
                    if (!ActiveCall.isActive()) service.stopIfTransient()
                }
            }
    }
