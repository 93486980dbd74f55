/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is saved to shared preferences
 * with a sync flag, and each data push is routed by its "type" field. A call_wake_up becomes an
 * IncomingEvent.IncomingCallWake dispatched to CalvenixLobby. A call_offer is checked with
 * MqttEventBus so that only the first arrival rings through CalvenixConnectionService. Anything
 * else is treated as a message: one carrying a room goes to CalvenixLobby as
 * IncomingEvent.Message, and only a room-less message posts a notification from here.
 */
package com.calvenix.app.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.calvenix.app.MainActivity
import com.calvenix.app.R
import com.calvenix.app.service.CallFlowLogger
import com.calvenix.app.service.ContactNameCache
import com.calvenix.app.service.IncomingEvent
import com.calvenix.app.service.MqttEventBus
import com.calvenix.app.service.CalvenixConnectionService
import com.calvenix.app.service.CalvenixLobby
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * FCM service — handles incoming push notifications.
 *
 * Call wake-ups and messages with a room are dispatched to [CalvenixLobby];
 * legacy call offers ring through [CalvenixConnectionService].
 */
class CalvenixFirebaseMessagingService : FirebaseMessagingService() {

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        private const val TAG = "FCM"
        private const val CHANNEL_ID = "calvenix_messages"
        private const val CHANNEL_NAME = "Messages"
    }

    // ═══════════════════ TOKEN REFRESH ═══════════════════

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 10 characters reach the log, and take(10) returns the whole token when it
        // is shorter.
        Log.d(TAG, "New FCM token: ${token.take(10)}...")

        // Store the new token locally and mark it for sync.
        val prefs = applicationContext.getSharedPreferences("calvenix_auth", Context.MODE_PRIVATE)
        // The flag marks the stored token as not yet sent; this service only ever sets it to true.
        prefs.edit()
            .putString("fcm_token", token)
            .putBoolean("fcm_token_needs_sync", true)
            .apply()
    }

    // ═══════════════════ MESSAGE RECEIVED ═══════════════════

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "Push received — type: ${message.data["type"]}, from: ${message.from}")
        CallFlowLogger.log(
            "FCM", "onMessageReceived", "FCM PUSH received",
            "type" to (message.data["type"] ?: "null"),
            "from" to (message.from ?: "null"),
            "dataKeys" to message.data.keys.joinToString(",")
        )

        val data = message.data

        // Routing looks only at data["type"], so any other or missing type falls to the message
        // branch, including a push that has just a notification block.
        when {
            // Incoming call wake-up
            data["type"] == "call_wake_up" -> handleCallWakeUp(data)

            // Incoming call offer
            data["type"] == "call_offer" -> handleIncomingCall(data)

            // Regular message notification
            else -> handleRegularNotification(message, data)
        }
    }

    // ═══════════════════ CALL WAKE-UP ═══════════════════
    // FCM call_wake_up — dispatch to CalvenixLobby.

    private fun handleCallWakeUp(data: Map<String, String>) {
        // A missing or non-numeric call_id becomes 0; for example "abc" gives null from
        // toIntOrNull() and then 0, and the wake-up is still dispatched.
        val callId = data["call_id"]?.toIntOrNull() ?: 0
        val room = data["room"] ?: ""
        val callerName = data["caller_name"] ?: "Unknown"

        CallFlowLogger.log("FCM", "handleCallWakeUp", "WAKE-UP received → dispatch", "callId" to callId, "caller" to callerName, "room" to room)
        android.util.Log.d(TAG, "call_wake_up: callId=$callId, caller=$callerName, room=$room")

        // callerId and calleeProfileId default to 0 and callType to "audio"; the recipient is read
        // only under the camelCase key recipientProfileId.
        CalvenixLobby.dispatch(applicationContext, IncomingEvent.IncomingCallWake(
            callId = callId,
            room = room,
            callerId = data["caller_id"]?.toIntOrNull() ?: 0,
            callerName = callerName,
            callType = data["call_type"] ?: "audio",
            calleeProfileId = data["recipientProfileId"]?.toIntOrNull() ?: 0,
            source = IncomingEvent.Source.FCM
        ))
    }

    // ═══════════════════ INCOMING CALL (LEGACY) ═══════════════════
    // Legacy call_offer payloads, deduplicated against MQTT offers.

    private fun handleIncomingCall(data: Map<String, String>) {
        val callId = data["call_id"]?.toIntOrNull() ?: 0
        val room = data["room"] ?: ""
        val callerId = data["caller_id"]?.toIntOrNull() ?: 0
        val callerName = data["caller_name"] ?: "Unknown"
        val callType = data["call_type"] ?: "audio"

        Log.d(TAG, "Incoming call (legacy): $callerName ($callType) in room $room")

        // Same dedup as MQTT — first arrival wins, skip duplicates
        if (!MqttEventBus.checkAndMarkCall(callId)) {
            Log.d(TAG, "Duplicate call $callId — already handled by MQTT")
            return
        }

        // Start ringing via ConnectionService
        val recipientProfileId = data["recipientProfileId"]?.toIntOrNull() ?: 0
        CalvenixConnectionService.startRinging(
            applicationContext,
            callId = callId,
            room = room,
            callerId = callerId,
            callerName = callerName,
            callType = callType,
            calleeProfileId = recipientProfileId
        )
    }

    // ═══════════════════ REGULAR MESSAGE ═══════════════════
    // Dispatch to CalvenixLobby when the room is known.

    private fun handleRegularNotification(message: RemoteMessage, data: Map<String, String>) {
        val room = data["room"]
        // Both camelCase and snake_case keys are accepted, with camelCase checked first; for
        // messageId, a non-numeric camelCase value falls through, so messageId="x" and
        // message_id="42" give 42, and both missing give 0L.
        val messageGuid = data["messageGuid"] ?: data["message_guid"]
        val messageId = (data["messageId"]?.toLongOrNull() ?: data["message_id"]?.toLongOrNull()) ?: 0L

        // With a room, the sender name comes from ContactNameCache keyed by the room, not from the
        // push payload.
        val senderDisplayName = when {
            room != null -> ContactNameCache.getNameOrDefault(room)
            else -> message.notification?.title ?: "Calvenix"
        }

        // Preview text
        val preview = data["preview"] ?: message.notification?.body

        // With a room, CalvenixLobby owns the notification and this service posts nothing itself.
        if (room != null) {
            CalvenixLobby.dispatch(applicationContext, IncomingEvent.Message(
                room = room,
                messageId = messageId,
                messageGuid = messageGuid,
                senderName = senderDisplayName,
                messageType = data["messageType"] ?: data["message_type"],
                recipientProfileId = (data["recipientProfileId"] ?: data["recipient_profile_id"])?.toIntOrNull(),
                source = IncomingEvent.Source.FCM
            ))
        } else {
            // Fallback — show notification directly if no room info.
            val title = message.notification?.title ?: data["title"] ?: "Calvenix"
            val body = message.notification?.body ?: data["body"]
                ?: CalvenixLocaleManager.getZString(applicationContext, "NOTIF_NEW_MSG_SHORT", "New message")
            showFallbackNotification(title, body)
        }
    }

    // Fallback notification — only used when room is missing
    private fun showFallbackNotification(title: String, body: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Calling createNotificationChannel again with an existing id does not reset settings the
        // user has changed, so running this on every call is harmless.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CalvenixLocaleManager.getZString(applicationContext, "NOTIF_CH_MSG_DESC", "Calvenix encrypted messages")
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(channel)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with an identical intent means all fallback notifications share one
        // PendingIntent that opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()
        // The id is the current millis truncated to Int, so successive fallback notifications
        // normally get distinct ids rather than replacing each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

}
