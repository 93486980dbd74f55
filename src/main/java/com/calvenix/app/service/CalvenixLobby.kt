package com.calvenix.app.service

import android.content.Context
import android.util.Log
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.AndroidMqttClient
import org.json.JSONObject

/**
 * CalvenixLobby — single point of handling for incoming events.
 *
 * Incoming events are handed to [dispatch] as an [IncomingEvent] and routed by
 * type to ringing / message notification handling. The call-ping, call-invite
 * and call-cancelled replies are handled here as well.
 */
object CalvenixLobby {

    private const val TAG = "CalvenixLobby"

    /** Single dispatch point — routes by [IncomingEvent] type. */
    fun dispatch(context: Context, event: IncomingEvent) {
        when (event) {
            is IncomingEvent.IncomingCallWake -> handleCallWake(context, event)
            is IncomingEvent.Message -> handleMessage(context, event)
        }
    }

    private fun handleMessage(context: Context, e: IncomingEvent.Message) {
        CallFlowLogger.log("Lobby", "dispatch", "incoming message",
            "room" to e.room, "msgId" to e.messageId, "source" to e.source.name)
        MessageNotificationManager.handleIncomingMessage(
            context,
            e.messageId,
            e.messageGuid,
            e.room,
            e.senderName,
            e.messageType,
            e.recipientProfileId)
    }

    private fun handleCallWake(context: Context, e: IncomingEvent.IncomingCallWake) {
        CallFlowLogger.log("Lobby", "dispatch", "incoming call wake",
            "callId" to e.callId, "caller" to e.callerName, "room" to e.room,
            "type" to e.callType, "source" to e.source.name)

        // Cache the server-supplied caller name for this room.
        if (e.room.isNotEmpty() && e.callerName.isNotEmpty()) {
            // Both values must be non-empty, so an event without a caller name never overwrites a
            // name already cached for the room.
            ContactNameCache.putServerName(e.room, e.callerName)
        }

        val sm = SecureStorageManager(context)
        // A calleeProfileId of zero or below means none was supplied, so the last logged-in
        // profile is used; that may itself be zero, which later skips the account lookup.
        val profileId = e.calleeProfileId.takeIf { it > 0 } ?: sm.getLastLoggedInProfileId()

        // Ring first, before the connection service is started.
        if (e.callId > 0 && e.room.isNotEmpty()) {
            // A ringing failure is caught so that the connection service start below is still
            // attempted.
            try {
                CalvenixConnectionService.startRinging(context, e.callId, e.room,
                    e.callerId, e.callerName, e.callType, calleeProfileId = profileId)
            } catch (ex: Exception) {
                Log.e(TAG, "startRinging failed: ${ex.message}")
                CallFlowLogger.log("Lobby", "dispatch", "startRinging FAILED",
                    "err" to (ex.message ?: "?"))
            }
        }

        try {
            val account = if (profileId > 0) sm.getAccountByProfileId(profileId) else null
            // With no profile or no stored token the method returns here, but any ringing started
            // above keeps going.
            if (account == null || account.tokenuuid.isNullOrEmpty()) {
                CallFlowLogger.log("Lobby", "dispatch",
                    "NO CREDENTIALS — cannot start service", "profileId" to profileId)
                Log.w(TAG, "Cannot wake for call — no stored credentials for profileId=$profileId")
                return
            }
            // An empty room gives an empty subscription list rather than a list holding an empty
            // topic.
            val subscribeRooms = if (e.room.isNotEmpty()) arrayListOf(e.room) else arrayListOf()
            CallFlowLogger.log("Lobby", "dispatch",
                "starting connection service", "profileId" to profileId)
            // Then start the connection service with the stored credentials.
            CalvenixConnectionService.startAndConnect(
                context, profileId, account.tokenuuid!!, account.username ?: "", subscribeRooms)
        } catch (ex: Exception) {
            Log.e(TAG, "start service failed: ${ex.message}")
            CallFlowLogger.log("Lobby", "dispatch", "start service FAILED",
                "err" to (ex.message ?: "?"))
        }
    }

    /**
     * Handle an incoming call-ping and reply on call/{room}/pong.
     *
     * Policy:
     *  - own device echo  → ignored entirely
     *  - already ringing a *different* room
     *                     → "busy"
     *  - everything else
     *                     → "available"
     *
     * @param mqttClient the active MQTT client to publish the pong on
     * @param myProfileId this device's profile id (own-echo guard + senderId in pong)
     * @param room       room the ping arrived on
     * @param senderId   profile id of the caller that pinged us
     */
    suspend fun onCallPing(mqttClient: AndroidMqttClient, myProfileId: Int,
                           room: String, senderId: Int) {
        // A ping echoed from this device gets no pong at all, not even "available".
        if (senderId == myProfileId) {
            CallFlowLogger.log("Lobby", "onPing", "PING from SELF — ignored",
                "senderId" to senderId)
            return
        }
        // Busy is reported only while ringing a different, non-empty room; a repeat ping for the
        // room already ringing gets "available".
        val busyElsewhere = CalvenixConnectionService.ringingActive &&
            CalvenixConnectionService.ringingRoom.isNotEmpty() &&
            CalvenixConnectionService.ringingRoom != room
        val status = if (busyElsewhere) "busy" else "available"
        try {
            // Payload example: {"senderId":7,"status":"busy"}, where 7 is this device's profile
            // id.
            val pong = JSONObject().apply {
                put("senderId", myProfileId)
                put("status", status)
            }
            mqttClient.publish("call/$room/pong", pong.toString().toByteArray())
            CallFlowLogger.log("Lobby", "onPing", "PONG sent",
                "status" to status, "room" to room)
        } catch (e: Exception) {
            CallFlowLogger.log("Lobby", "onPing", "PONG FAILED",
                "err" to (e.message ?: "?"))
        }
    }

    /**
     * Handle an incoming call-invite.
     *
     * Responsibilities, in order:
     *  - own device echo                      → ignored entirely
     *  - invite for the room of our own live call → ignored
     *  - blocked caller                       → ignored
     *  - otherwise → ring (unless [suppressRing]), then ack with a RINGING
     *    message on call/{room}/ringing.
     *
     * With suppressRing=true ringing is skipped, but the ringing ack still goes out.
     *
     * @return the caller's display name, or null if the invite was dropped
     *         (own echo, own live call room, or blocked).
     */
    suspend fun onCallInvite(context: Context, mqttClient: AndroidMqttClient,
                             myProfileId: Int, room: String, senderId: Int,
                             callId: Int, callType: String,
                             suppressRing: Boolean = false): String? {
        // An own echo returns null without logging, the same result as the logged drops below.
        if (senderId == myProfileId) return null
        // Drop the invite if it is for the room of our own ongoing call.
        if (ActiveCall.isActive && ActiveCall.info.value?.room == room) {
            CallFlowLogger.log("Lobby", "onInvite",
                "dropped — own live call echo for this room", "room" to room)
            return null
        }
        if (ContactNameCache.isBlocked(room)) {
            CallFlowLogger.log("Lobby", "onInvite", "BLOCKED caller — dropped", "room" to room)
            return null
        }
        // Without a cached name the caller shows as, for example, "User 42" for senderId 42.
        val caller = ContactNameCache.getName(room) ?: "User $senderId"
        if (!suppressRing) {
            CalvenixConnectionService.startRinging(context, callId, room, senderId,
                caller, callType, calleeProfileId = myProfileId)
        } else {
            CallFlowLogger.log("Lobby", "onInvite",
                "ring suppressed (sound killed) — ACK only", "callId" to callId)
        }
        // The caller name is returned whether or not the ack publish succeeds, so null means only
        // that the invite was dropped.
        return try {
            val ringing = JSONObject().apply {
                put("senderId", myProfileId)
                put("callId", callId)
            }
            mqttClient.publish("call/$room/ringing", ringing.toString().toByteArray())
            CallFlowLogger.log("Lobby", "onInvite", "ring + RINGING ACK",
                "callId" to callId, "caller" to caller)
            caller
        } catch (e: Exception) {
            CallFlowLogger.log("Lobby", "onInvite", "RINGING ACK FAILED",
                "err" to (e.message ?: "?"))
            caller
        }
    }

    /**
     * Handle an incoming call-cancelled (the caller hung up before we answered).
     *
     * Responsibilities:
     *  - own device echo / not currently ringing / ringing a different room → ignored entirely
     *  - otherwise stops ringing and sends a cancel_ack on call/{room}/cancel_ack
     */
    suspend fun onCallCancelled(context: Context, mqttClient: AndroidMqttClient,
                                myProfileId: Int, room: String, senderId: Int,
                                callId: Int) {
        if (senderId == myProfileId) return
        // A cancel arriving while nothing is ringing, or while a different room is ringing, gets
        // neither a stop nor an ack.
        if (!CalvenixConnectionService.ringingActive) return
        if (CalvenixConnectionService.ringingRoom.isNotEmpty() &&
            CalvenixConnectionService.ringingRoom != room) return
        CallFlowLogger.log("Lobby", "onCancel", "caller cancelled — stop ringing", "callId" to callId)
        CalvenixConnectionService.stopRinging(context)
        // Ringing is already stopped before this point, so a failed ack publish does not restart
        // it.
        try {
            val ack = JSONObject().apply {
                put("senderId", myProfileId)
                put("callId", callId)
            }
            mqttClient.publish("call/$room/cancel_ack", ack.toString().toByteArray())
        } catch (_: Exception) { /* best-effort ack */ }
    }
}
