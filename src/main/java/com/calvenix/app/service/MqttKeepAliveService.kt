/*
 * Keeps the shared MQTT client connected while the app is in the background and relays call
 * signals from it into the app. A caller uses start with the profile, token, username and rooms.
 * onStartCommand then posts the ongoing notification, takes a wake lock, and launches an IO
 * coroutine. That coroutine connects through MqttConnectionManager, subscribes each room and
 * installs a callback on the shared client. The callback turns every signal into an MqttEvent on
 * MqttEventBus. An "offer" from another profile also goes to handleIncomingCall, which publishes
 * an IncomingCallEvent and starts ringing through CalvenixConnectionService. onDestroy cancels the
 * coroutine scope and releases the wake lock.
 */
package com.calvenix.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.calvenix.app.MainActivity
import com.calvenix.app.R
import com.calvenix.shared.call.AndroidCallSignalingManager
import com.calvenix.shared.call.IncomingCallEvent
import com.calvenix.shared.network.AndroidMqttClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Foreground service that keeps the MQTT connection alive when the app is
 * in background. This ensures incoming call invites are received and relayed
 * to the ConnectionService for VoIP ringing.
 */
class MqttKeepAliveService : Service() {

    companion object {
        const val CHANNEL_ID = "calvenix_mqtt_keepalive"
        const val NOTIFICATION_ID = 9002

        const val EXTRA_PROFILE_ID = "profile_id"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_USERNAME = "username"
        const val EXTRA_ROOMS = "rooms"

        /**
         * Packs the session data into extras and starts the service with startForegroundService,
         * so the service has to call startForeground soon after it starts; onStartCommand does
         * this before any network work.
         */
        fun start(context: Context, profileId: Int, token: String, username: String, rooms: ArrayList<String>) {
            val intent = Intent(context, MqttKeepAliveService::class.java).apply {
                putExtra(EXTRA_PROFILE_ID, profileId)
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_USERNAME, username)
                putStringArrayListExtra(EXTRA_ROOMS, rooms)
            }
            context.startForegroundService(intent)
        }

        /**
         * Stopping the service leads to onDestroy, which cancels the coroutine scope and releases
         * the wake lock.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, MqttKeepAliveService::class.java))
        }
    }

    /**
     * With a SupervisorJob, a failed child coroutine does not cancel the scope. Each
     * onStartCommand launches another child in this same scope, and onDestroy cancels them all
     * together.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The client is a shared instance, so the callback assigned in onStartCommand replaces
     * whatever callback was set before, including one from an earlier start.
     */
    private val mqttClient = AndroidMqttClient.shared
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel is created here so that it exists before onStartCommand posts a notification on
     * CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If the intent is null, these fall back to profile 0, empty token and username, and no
        // rooms.
        val profileId = intent?.getIntExtra(EXTRA_PROFILE_ID, 0) ?: 0
        val token = intent?.getStringExtra(EXTRA_TOKEN) ?: ""
        val username = intent?.getStringExtra(EXTRA_USERNAME) ?: ""
        val rooms = intent?.getStringArrayListExtra(EXTRA_ROOMS) ?: arrayListOf()

        val tapIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts, and
        // FLAG_IMMUTABLE stops whoever holds it from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Calvenix")
            .setContentText("Secure connection active")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        // This is called before the asynchronous connect, so the service is in the foreground even
        // when connecting is slow or fails.
        startForeground(NOTIFICATION_ID, notification)

        // Acquire partial wake lock, held for at most 10 minutes
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // A lock still held from an earlier start is released before it is replaced, so repeated
        // starts do not stack wake locks.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calvenix:mqtt_keepalive")
        wakeLock?.acquire(10 * 60 * 1000L) // 10 minutes max

        // Connect + subscribe + relay
        serviceScope.launch {
            try {
                // If connecting throws, the coroutine ends here, and this start sets up no
                // subscriptions and no relay callback.
                MqttConnectionManager.ensureConnected(username, token, profileId, rooms)
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }

            // Subscribe to all rooms
            for (room in rooms) {
                // A failing room is skipped, so the other rooms and the relay below still come up.
                try {
                    mqttClient.subscribeToRoom(room)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Wire call signal relay to ConnectionService VoIP ringing
            mqttClient.onCallSignalReceived = { roomKey, signalType, signalData ->
                val senderId = signalData.optInt("senderId", signalData.optInt("caller_id", -1))
                val callId = signalData.optInt("callId", signalData.optInt("call_id", 0))

                // Emit typed MQTT events
                val typedEvent = when (signalType) {
                    "invite" -> MqttEvent.CallInvite(roomKey, senderId, callId, signalData.optString("callType", "audio"))
                    "accept" -> MqttEvent.CallAccepted(roomKey, senderId, callId)
                    "decline" -> MqttEvent.CallDeclined(roomKey, senderId, callId, signalData.optString("reason", ""))
                    "timeout" -> MqttEvent.CallTimeout(roomKey, senderId, callId)
                    "cancel" -> MqttEvent.CallCancel(roomKey, senderId, callId)
                    "ringing" -> MqttEvent.CallRingingAck(roomKey, senderId, callId)
                    "ping" -> MqttEvent.CallPing(roomKey, senderId, signalData.optString("callType", "audio"))
                    "pong" -> MqttEvent.CallPong(roomKey, senderId, signalData.optString("status", "available"))
                    "cancel_ack" -> MqttEvent.CallCancelAck(roomKey, senderId, callId)
                    else -> MqttEvent.CallSignal(roomKey, signalType, signalData)
                }
                MqttEventBus.tryEmit(typedEvent)

                if (signalType == "offer" && senderId != profileId) {
                    // Only "offer" signals reach this point, and only when the sender differs from
                    // this profile. For example, with profileId 3, an offer carrying {"caller_id":
                    // 7} gives senderId 7 and is handled, while the same offer with profileId 7 is
                    // this profile's own and is skipped. "offer" has no case in the when, so it
                    // also goes onto the bus as a generic CallSignal.
                    handleIncomingCall(roomKey, signalData)
                }
            }
        }

        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed, and
        // then onStartCommand runs again with the last delivered intent.
        return START_REDELIVER_INTENT
    }

    /**
     * Reads only the snake_case keys, with the defaults 0, "Unknown" and "audio". An empty
     * sdp_offer is passed on as null to both the signaling manager and ConnectionService. The call
     * event is emitted before ringing starts.
     */
    private fun handleIncomingCall(roomKey: String, signalData: JSONObject) {
        val callId = signalData.optInt("call_id", 0)
        val callerId = signalData.optInt("caller_id", 0)
        val callerName = signalData.optString("caller_name", "Unknown")
        val callType = signalData.optString("call_type", "audio")
        val sdpOffer = signalData.optString("sdp_offer", "")

        // Emit the incoming call event
        AndroidCallSignalingManager.shared.emitCallEvent(
            IncomingCallEvent(
                callId = callId,
                room = roomKey,
                callerId = callerId,
                callerName = callerName,
                callType = callType,
                sdpOffer = sdpOffer.ifEmpty { null },
            )
        )

        // Show incoming call via ConnectionService (VoIP ringing)
        CalvenixConnectionService.startRinging(
            context = this,
            callId = callId,
            room = roomKey,
            callerId = callerId,
            callerName = callerName,
            callType = callType,
            sdpOffer = sdpOffer.ifEmpty { null },
        )
    }

    /**
     * Low importance with no sound, vibration or badge keeps the persistent notification quiet.
     * Creating a channel again with an existing ID does not make a duplicate.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Secure Connection",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Maintains secure connection for incoming calls"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        // The !! throws if the NotificationManager system service cannot be obtained.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // The scope is cancelled first so that any connect or subscribe coroutine still running
        // stops before the wake lock is released.
        serviceScope.cancel()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }
}
