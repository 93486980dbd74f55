/*
 * Keeps an MQTT connection and incoming-call ringing alive in a foreground service, separate from
 * any screen. onCreate hooks the shared client's callbacks into MqttEventBus; the call-signal
 * callback maps each eventType string to a typed MqttEvent, reading senderId and callId with a 0
 * default, and falls back to a generic CallSignal with the raw payload. It then collects network
 * changes and routes bus events to callEventRouter. onStartCommand first re-posts a foreground
 * card, then dispatches on the intent action. Ringing resources are acquired only in
 * handleStartRinging and freed only in stopRingingInternal, while companion flags let other
 * components block or observe ringing.
 */
package com.calvenix.app.service

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import com.calvenix.app.MainActivity
import com.calvenix.app.R
import com.calvenix.app.CalvenixApplication
import com.calvenix.app.ui.call.IncomingCallActivity
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.call.AndroidCallSignalingManager
import com.calvenix.shared.call.IncomingCallEvent
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.network.ConnectionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Foreground service that maintains the MQTT connection independently of the UI,
 * rings for incoming calls and shows the ongoing-call notification.
 */
class CalvenixConnectionService : Service() {

    /**
     * One client instance shared across the process; the callbacks assigned to it in onCreate
     * forward its events into MqttEventBus.
     */
    internal val mqttClient: AndroidMqttClient = AndroidMqttClient.shared
    /**
     * SupervisorJob keeps one failed child launch from cancelling the others. Launches that name
     * no dispatcher run on the main thread. onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Created and registered in onCreate, unregistered and cleared in onDestroy.
     */
    private var networkMonitor: NetworkMonitor? = null

    // Connection parameters (set via onStartCommand)
    internal var savedProfileId: Int = 0
    /**
     * Empty until ACTION_CONNECT or a restart restores it. handleSystemRestart reconnects only
     * when this is non-empty and savedProfileId is above 0.
     */
    internal var savedToken: String = ""
    private var savedUsername: String = ""
    private var savedRooms: List<String> = emptyList()
    /**
     * Set to true only inside handleConnect, on both the normal path and the exception path, so it
     * marks "first connect attempt finished", not "connected".
     */
    internal var initialConnectionDone: Boolean = false

    // Ringing state
    internal var isRinging: Boolean = false
    /**
     * 0 means no call is ringing. handleStartRinging compares it with the incoming callId to drop
     * duplicate START_RINGING intents.
     */
    private var ringingCallId: Int = 0
    /**
     * Timer that ends an unanswered ring after RING_TIMEOUT_MS; stopRingingInternal cancels it.
     */
    private var ringTimeoutJob: Job? = null
    /**
     * This player, the vibrator and the wake lock below are owned by the current ring;
     * stopRingingInternal releases each of them and sets it to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Binding is not supported; every interaction arrives as a started-service intent.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        android.util.Log.d(TAG, "onCreate")
        // Both channels must exist before onStartCommand posts the first foreground notification
        // on them.
        createNotificationChannels()

        val netMon = NetworkMonitor(applicationContext).also { it.register() }
        // Kept in a field so onDestroy can unregister it; the network collector below reads the
        // monitor through this field, not through netMon.
        networkMonitor = netMon

        // Wire up incoming call callback
        mqttClient.onIncomingCallReceived = { callId, room, callerId, callerName, callType ->
            MqttEventBus.tryEmit(
                MqttEvent.IncomingCall(callId, room, callerId, callerName, callType)
            )
        }

        // Wire up call ended callback
        mqttClient.onCallEndedReceived = { callId, room, reason ->
            MqttEventBus.tryEmit(MqttEvent.CallEnded(callId, room, reason))
        }

        // Wire up call signal callback
        mqttClient.onCallSignalReceived = { room, eventType, payload ->
            CallFlowLogger.log("Service", "onCallSignal", "MQTT call signal received",
                "room" to room, "eventType" to eventType, "payload" to payload.toString().take(200))
            val senderId = payload.optInt("senderId", 0)
            val callId = payload.optInt("callId", 0)
            val typedEvent = when (eventType) {
                "invite" -> MqttEvent.CallInvite(room, senderId, callId, payload.optString("callType", "audio"))
                "ringing" -> MqttEvent.CallRingingAck(room, senderId, callId)
                "accept" -> MqttEvent.CallAccepted(room, senderId, callId)
                "decline" -> MqttEvent.CallDeclined(room, senderId, callId, payload.optString("reason", ""))
                "cancel" -> MqttEvent.CallCancel(room, senderId, callId)
                "cancel_ack" -> MqttEvent.CallCancelAck(room, senderId, callId)
                "ping" -> MqttEvent.CallPing(room, senderId, payload.optString("callType", "audio"))
                "pong" -> MqttEvent.CallPong(room, senderId, payload.optString("status", "available"))
                "timeout" -> MqttEvent.CallTimeout(room, senderId, callId)
                else -> MqttEvent.CallSignal(room, eventType, payload)
            }
            CallFlowLogger.log("Service", "onCallSignal", "Emitting typed event: ${typedEvent::class.simpleName}", "room" to room)
            MqttEventBus.tryEmit(typedEvent)
        }

        // Wire up reaction callback
        mqttClient.onReactionReceived = { room, messageId, profileId, emoji, action ->
            MqttEventBus.tryEmit(MqttEvent.Reaction(room, messageId, profileId, emoji, action))
        }

        // Wire up session invalidated callback
        mqttClient.onSessionInvalidated = {
            MqttEventBus.tryEmit(MqttEvent.SessionInvalidated)
        }

        // Wire up remote wipe callback
        mqttClient.onRemoteWipeTriggered = {
            MqttEventBus.tryEmit(MqttEvent.RemoteWipe)
        }

        // React to network state changes reported by NetworkMonitor.
        serviceScope.launch {
            // collectLatest abandons the handling of an earlier value that is still suspended when
            // a newer connectivity value arrives. If the monitor is null, nothing is collected.
            networkMonitor?.isConnected?.collectLatest { isConnected ->
                android.util.Log.d(TAG, "Network state changed: connected=$isConnected")
                // Backstop once the first connect has run: a client left DISCONNECTED or in ERROR
                // gets the reconnect worker.
                reconnectBackstop(this@CalvenixConnectionService)(isConnected)
                // Only regained connectivity triggers an immediate reconnect; a loss is left to
                // the backstop above.
                if (isConnected) {
                    // The id embeds the boolean, but this branch runs only when isConnected is
                    // true, so it is always "mqtt_reconnect:service_net_true" here.
                    AndroidMqttClient.launchRetryIO(
                        mqtt = mqttClient,
                        deferrableId = "mqtt_reconnect:service_net_${isConnected}",
                        workerKey = "mqtt_reconnect_service",
                        appContext = applicationContext,
                        tag = TAG,
                        logPrefix = "CalvenixConnectionSvc",
                        networkContext = "add:VALIDATED",
                    ) {
                        // After an immediate reconnect succeeds, any pending reconnect worker is
                        // redundant, so it is cancelled before rooms are re-subscribed.
                        mqttClient.reconnectNow(context = "service: network_available")
                        MqttReconnectWorker.cancel(applicationContext)
                        if (savedRooms.isNotEmpty()) {
                            for (room in savedRooms) {
                                // Room subscriptions are renewed after the reconnect, using the
                                // rooms saved by the last connect or restart.
                                mqttClient.subscribeToRoom(room)
                            }
                        }
                    }
                }
            }
        }

        // Collect events from the MQTT event bus
        serviceScope.launch {
            // It logs each event and routes call events to ringing or CalvenixLobby. It stays
            // subscribed for the lifetime of serviceScope.
            val router = callEventRouter(this@CalvenixConnectionService)
            // Runs until serviceScope is cancelled. Events go to the router one at a time, in the
            // order the bus delivers them.
            MqttEventBus.events.collect { event ->
                android.util.Log.d(TAG, "Service MqttEventBus: ${event::class.simpleName}")
                router.emit(event)
            }
        }
    }

    /**
     * The foreground card is posted before the action is handled, because startAndConnect,
     * startRinging and showCallOngoing start the service with startForegroundService, which
     * requires startForeground soon after. START_STICKY makes the system restart the service with
     * a null intent, and that case is handled by handleSystemRestart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-assert this service's foreground card on every start.
        if (ActiveCall.isActive) {
            // While a call is live, the call card is re-asserted instead of the plain "secure
            // connection" card.
            showCallOngoingNotification()
        } else {
            showOngoingNotification()
        }

        // A null intent is matched explicitly below. Any other unrecognised action is only logged.
        when (intent?.action) {
            ACTION_CONNECT -> handleConnect(intent)
            ACTION_DISCONNECT -> handleDisconnect()
            ACTION_RECONNECT -> handleReconnect()
            ACTION_START_RINGING -> handleStartRinging(intent)
            ACTION_STOP_RINGING -> stopRingingInternal()
            ACTION_ANSWER_CALL -> handleAnswerCall(intent)
            ACTION_SHOW_CALL_ONGOING -> showCallOngoingNotification()
            ACTION_HIDE_CALL_ONGOING -> {
                showOngoingNotification()
                // The plain card is restored first, so the service stays in the foreground, before
                // the call card is removed and the service possibly stops.
                getSystemService(NotificationManager::class.java)!!.cancel(CALL_ONGOING_NOTIFICATION_ID)
                stopIfTransient()
            }
            // Tapping End call on the ongoing-call card ends the call through ActiveCall; the
            // notifications are not changed here.
            ACTION_END_CALL -> { CallFlowLogger.log("Service", "endCall", "👆 End call from ongoing notification"); ActiveCall.end() }
            ACTION_DECLINE_CALL -> {
                // Callee tapped Decline on the heads-up banner: stop the ring and send the decline.
                val cId = intent.getIntExtra(EXTRA_CALL_ID, 0)
                // A missing room becomes "", and publishDecline then sends nothing. The same
                // happens when the callId extra is missing and defaults to 0.
                val rm = intent.getStringExtra(EXTRA_ROOM) ?: ""
                val calleePid = intent.getIntExtra(EXTRA_CALLEE_PROFILE_ID, 0)
                CallFlowLogger.log("Service", "declineCall", "👆 Decline from notification", "callId" to cId, "room" to rm)
                // The ring is silenced before the decline is sent, so the sound stops even if
                // publishing fails.
                stopRingingInternal()
                publishDecline(rm, cId, calleePid)
            }
            null -> {
                android.util.Log.w(TAG, "onStartCommand with null intent — system restart")
                // This is the START_STICKY restart: the original extras are gone, so the
                // parameters come from SharedPreferences.
                handleSystemRestart()
            }
            else -> android.util.Log.w(TAG, "Unknown action: ${intent.action}")
        }

        // START_STICKY: restart the service automatically if killed
        return START_STICKY
    }

    /**
     * Missing extras fall back to 0, "" and an empty list. The parameters are persisted before
     * connecting, so a later system restart can reuse them even if this connect fails.
     */
    private fun handleConnect(intent: Intent) {
        savedProfileId = intent.getIntExtra(EXTRA_PROFILE_ID, 0)
        savedToken = intent.getStringExtra(EXTRA_TOKEN) ?: ""
        savedUsername = intent.getStringExtra(EXTRA_USERNAME) ?: ""
        savedRooms = intent.getStringArrayListExtra(EXTRA_ROOMS) ?: ArrayList()

        // Persist connection params for system restart recovery
        persistConnectionParams()

        android.util.Log.d(TAG, "ACTION_CONNECT: profileId=$savedProfileId, rooms=${savedRooms.size}")

        // All network work runs on IO in the background; handleConnect itself returns at once.
        serviceScope.launch(Dispatchers.IO) {
            try {
                // STEP 1: Connect MQTT (unless already connected) and await the result before subscribing.
                if (mqttClient.connectionState.value == ConnectionState.CONNECTED) {
                    android.util.Log.d(TAG, "MQTT already connected (LoginViewModel)")
                } else {
                    // ensureConnected returns a Result. A failure is only logged, and the control
                    // subscription and room subscriptions below are still attempted.
                    val result = MqttConnectionManager.ensureConnected(
                        username = savedUsername,
                        token = savedToken,
                        profileId = savedProfileId,
                        rooms = savedRooms
                    )
                    if (result.isSuccess) {
                        android.util.Log.d(TAG, "MQTT connected successfully")
                    } else {
                        val msg = result.exceptionOrNull()?.message
                        android.util.Log.e(TAG, "MQTT connect returned failure: $msg")
                    }
                }

                // STEP 2: Ensure the control-topic subscription.
                mqttClient.ensureControlSubscription(savedProfileId)
                android.util.Log.d(TAG, "Control topic subscription ensured for profileId=$savedProfileId")

                // STEP 3: Mark connection lifecycle initialized
                initialConnectionDone = true

                // STEP 4: subscribe to rooms.
                for (room in savedRooms) {
                    mqttClient.subscribeToRoom(room)
                }
                android.util.Log.d(TAG, "Subscribed to ${savedRooms.size} rooms")

            } catch (e: Exception) {
                android.util.Log.e(TAG, "MQTT connect failed", e)
                // An exception also counts as a finished first attempt; recovery is left to the
                // reconnect worker.
                initialConnectionDone = true
                // Backstop: schedule the reconnect worker.
                MqttReconnectWorker.schedule(applicationContext)
            }
        }
    }

    /**
     * disconnect() runs asynchronously on IO, while the worker cancel, foreground removal and
     * stopSelf happen immediately on the calling thread.
     */
    private fun handleDisconnect() {
        android.util.Log.d(TAG, "ACTION_DISCONNECT")
        serviceScope.launch(Dispatchers.IO) {
            try {
                mqttClient.disconnect()
            } catch (e: Exception) {
                android.util.Log.e(TAG, "MQTT disconnect error", e)
            }
        }
        MqttReconnectWorker.cancel(applicationContext)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun handleReconnect() {
        android.util.Log.d(TAG, "ACTION_RECONNECT")
        // No reconnect happens here; scheduling the worker is the only effect.
        MqttReconnectWorker.schedule(applicationContext)
    }

    /**
     * Reads the same "calvenix_connection" file and keys that persistConnectionParams writes.
     */
    private fun handleSystemRestart() {
        // When Android restarts the service after killing it, the original
        // Intent extras are lost (null). Read saved params from SharedPreferences.
        val prefs = getSharedPreferences("calvenix_connection", Context.MODE_PRIVATE)
        savedProfileId = prefs.getInt("profile_id", 0)
        savedToken = prefs.getString("token", "") ?: ""
        savedUsername = prefs.getString("username", "") ?: ""
        // Rooms are stored as a set, so their order after a restart is not the order given at
        // connect time.
        savedRooms = prefs.getStringSet("rooms", emptySet())?.toList() ?: emptyList()

        // Both a positive profile id and a token are required; otherwise the restart has nothing
        // to connect with.
        if (savedProfileId > 0 && savedToken.isNotEmpty()) {
            android.util.Log.d(TAG, "Restoring MQTT connection after system restart")
            serviceScope.launch(Dispatchers.IO) {
                try {
                    // Unlike handleConnect, the returned Result is ignored here; only a thrown
                    // exception schedules the reconnect worker.
                    MqttConnectionManager.ensureConnected(
                        username = savedUsername,
                        token = savedToken,
                        profileId = savedProfileId,
                        rooms = savedRooms
                    )
                    for (room in savedRooms) {
                        mqttClient.subscribeToRoom(room)
                    }
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "System restart reconnect failed", e)
                    // Backstop: schedule the reconnect worker.
                    MqttReconnectWorker.schedule(applicationContext)
                }
            }
        } else {
            // No saved params — service was started without config.
            android.util.Log.w(TAG, "No saved connection params — stopping service")
            // Stopping here avoids keeping a foreground service running with no connection to
            // maintain.
            stopSelf()
        }
    }

    private fun persistConnectionParams() {
        // apply() writes in the background. putStringSet drops duplicate room names, so a restart
        // sees each room only once.
        getSharedPreferences("calvenix_connection", Context.MODE_PRIVATE).edit().apply {
            putInt("profile_id", savedProfileId)
            putString("token", savedToken)
            putString("username", savedUsername)
            putStringSet("rooms", savedRooms.toSet())
            apply()
        }
    }

    // ── Call Ringing ──

    private fun handleStartRinging(intent: Intent) {
        // Absent extras default to 0 for ids, "Unknown" for the caller name and "audio" for the
        // call type; sdpOffer stays null.
        val callId = intent.getIntExtra(EXTRA_CALL_ID, 0)
        val room = intent.getStringExtra(EXTRA_ROOM) ?: ""
        val callerId = intent.getIntExtra(EXTRA_CALLER_ID, 0)
        val callerName = intent.getStringExtra(EXTRA_CALLER_NAME) ?: "Unknown"
        val callType = intent.getStringExtra(EXTRA_CALL_TYPE) ?: "audio"
        val sdpOffer = intent.getStringExtra(EXTRA_SDP_OFFER)
        val calleeProfileId = intent.getIntExtra(EXTRA_CALLEE_PROFILE_ID, 0)

        // Don't ring for a room that already has a live call (own call echoed back / glare).
        if (ActiveCall.isActive && ActiveCall.info.value?.room == room) {
            // Suppresses the ring when ActiveCall already holds a live call in the same room.
            CallFlowLogger.log(
                "Service", "ring",
                "SUPPRESSED — already in a live call on this room (own/glare)",
                "room" to room, "callId" to callId
            )
            return
        }

        // Reset kill flag for genuinely new calls (different callId than what was killed).
        // Without this, soundKilled stays true after one call ends, silencing future calls.
        if (callId != 0 && callId != killedCallId) {
            // Example: markCallHandled(42) leaves killedCallId at 42; a START_RINGING with callId
            // 43 clears soundKilled, one with 42 stays blocked, and one with callId 0 never clears
            // it.
            soundKilled = false
        }

        android.util.Log.d(TAG, "START_RINGING received for callId=$callId, soundKilled=$soundKilled")
        // Respect the sound kill for this call.
        if (soundKilled) {
            android.util.Log.w(TAG, "START_RINGING BLOCKED: sound killed for this call")
            // Returns before any state changes, so a blocked ring leaves no notification, sound or
            // wake lock behind.
            return
        }

        // IDEMPOTENCY: ignore a duplicate START_RINGING for the call that is already ringing,
        // otherwise stopRingingInternal() would kill the ringtone that just started.
        if (isRinging && ringingCallId == callId && callId != 0) {
            // Without this guard the stopRingingInternal call further down would cancel the ring
            // that is already playing for this call.
            android.util.Log.d(TAG, "Already ringing callId=$callId — ignoring duplicate START_RINGING")
            CallFlowLogger.log("Service", "ring", "Duplicate ring ignored", "callId" to callId)
            return
        }

        // "Let calls reach me" per mode (app in foreground always allowed; otherwise locked vs
        // unlocked setting): if OFF, don't ring; auto-decline and log a missed call.
        val reachPid = if (calleeProfileId > 0) calleeProfileId
                       else SecureStorageManager(this).getLastLoggedInProfileId()
        // The setting is read per profile, using the callee id from the intent or, when that is 0,
        // the last logged-in profile.
        val reachSp = SecureStorageManager(this).getSharedPreferences()
        // If the keyguard state cannot be read, the device is treated as unlocked.
        val deviceLockedReach = runCatching {
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        }.getOrDefault(false)
        // Example: with the app in the background, the screen locked and reachPid 7, the key is
        // "ctrl_call_locked_7". Both keys default to true, so calls ring unless the user turned
        // the setting off.
        val reachAllowed = if (CalvenixApplication.isInForeground) true
                           else if (deviceLockedReach) reachSp.getBoolean("ctrl_call_locked_$reachPid", true)
                           else reachSp.getBoolean("ctrl_call_inapp_$reachPid", true)
        if (!reachAllowed) {
            CallFlowLogger.log("Service", "ring",
                "SUPPRESSED — 'let calls reach me' OFF (locked=$deviceLockedReach) → auto-decline + log missed",
                "callId" to callId, "room" to room)
            // A blocked call is declined for the caller and recorded locally as missed with reason
            // "blocked"; the video flag comes from callType == "video".
            publishDecline(room, callId, reachPid)
            MissedCallStore.record(this, reachPid, callId, room, callerId, "blocked", callType == "video")
            return
        }

        // Stop any previous ring before starting this one.
        android.util.Log.d(TAG, "START_RINGING: $callerName ($callType) callId=$callId")
        // Clears any earlier ring's sound, timer, wake lock and notification. It does nothing when
        // nothing is ringing.
        stopRingingInternal()

        isRinging = true
        // The companion flags mirror the instance state so code without a service reference can
        // check whether, and in which room, something is ringing.
        com.calvenix.app.service.CalvenixConnectionService.ringingActive = true
        com.calvenix.app.service.CalvenixConnectionService.ringingRoom = room
        ringingCallId = callId

        // Full-screen intent for heads-up incoming call notification.
        // Caller metadata is embedded directly in the intent so IncomingCallActivity can render it.
        val fullScreenIntent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_ROOM, room)
            putExtra(EXTRA_CALLER_ID, callerId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra(EXTRA_CALL_TYPE, callType)
            sdpOffer?.let { putExtra(EXTRA_SDP_OFFER, it) }
            putExtra(EXTRA_CALLEE_PROFILE_ID, calleeProfileId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Using callId as the request code gives each call its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras if the same call rings again.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this, callId, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Decline action
        val declineIntent = Intent(this, CalvenixConnectionService::class.java).apply {
            action = ACTION_DECLINE_CALL
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_ROOM, room)
            putExtra(EXTRA_CALLEE_PROFILE_ID, calleeProfileId)
        }
        // The fixed request code 1 means every ring shares one decline PendingIntent, whose extras
        // are replaced by the newest call.
        val declinePendingIntent = PendingIntent.getService(
            this, 1, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Answer action
        val answerIntent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_ROOM, room)
            putExtra(EXTRA_CALLER_ID, callerId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra(EXTRA_CALL_TYPE, callType)
            sdpOffer?.let { putExtra(EXTRA_SDP_OFFER, it) }
            // Tells IncomingCallActivity to accept straight away, unlike the full-screen intent
            // above, which carries no such extra.
            putExtra(EXTRA_AUTO_ACCEPT, true)
            putExtra(EXTRA_CALLEE_PROFILE_ID, calleeProfileId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The offset keeps this PendingIntent from colliding with the full-screen one for the same
        // call; for callId 42 the codes are 42 and 100042.
        val answerPendingIntent = PendingIntent.getActivity(
            this, 100000 + callId, answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Each label is looked up through CalvenixLocaleManager, with the English text as the
        // fallback.
        val callTypeLabel = if (callType == "video")
            com.calvenix.app.ui.locales.CalvenixLocaleManager.getZString(this, "CALL_VIDEO", "Video Call")
        else
            com.calvenix.app.ui.locales.CalvenixLocaleManager.getZString(this, "CALL_VOICE", "Voice Call")

        // Incoming call notification with full-screen intent and Decline/Answer actions.
        val notificationBuilder = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(com.calvenix.app.ui.locales.CalvenixLocaleManager.getZString(this, "NOTIF_INCOMING", "Incoming") + " $callTypeLabel")
            .setContentText("$callerName ${com.calvenix.app.ui.locales.CalvenixLocaleManager.getZString(this, "NOTIF_IS_CALLING", "is calling you")}")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(fullScreenPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(R.drawable.ic_launcher_foreground, com.calvenix.app.ui.locales.CalvenixLocaleManager.getZString(this, "CALL_DECLINE", "Decline"), declinePendingIntent)
            .addAction(R.drawable.ic_launcher_foreground, com.calvenix.app.ui.locales.CalvenixLocaleManager.getZString(this, "NOTIF_ANSWER", "Answer"), answerPendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        val callNotification = notificationBuilder.build()

        try {
            val notifManager = getSystemService(NotificationManager::class.java)!!
            // A failed post is only logged; sound, vibration and the timeout still start below.
            notifManager.notify(CALL_NOTIFICATION_ID, callNotification)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "notify for call failed", e)
        }
        // The OS picks the ring surface by lock/screen state.
        val screenLockedOrOff = (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked ||
            !(getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        // The lock/screen state is only logged; which ring surface appears is decided by the OS.
        CallFlowLogger.log("Service", "ring", "Incoming notification posted — OS picks surface by lock", "locked" to screenLockedOrOff.toString())

        // Acquire wake lock for ringing
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calvenix:call_ringing")
        // 125000 ms is 5 s longer than RING_TIMEOUT_MS, so the lock frees itself even if the
        // timeout path never releases it.
        wakeLock?.acquire(125000)

        // Start ringtone
        startRingtone()
        // Vibration starts independently of the ringtone; a failure in one does not stop the
        // other.
        startVibration()

        // Auto-stop after timeout
        ringTimeoutJob = serviceScope.launch {
            // Runs on the main dispatcher and is cancelled by stopRingingInternal if the ring ends
            // first.
            delay(RING_TIMEOUT_MS)
            android.util.Log.d(TAG, "Ring timeout — stopping ringing")
            stopRingingInternal()
        }
    }

    /**
     * Handles Answer tapped on the heads-up banner: the call is accepted without showing
     * IncomingCallActivity.
     */
    private fun handleAnswerCall(intent: Intent) {
        val callId = intent.getIntExtra(EXTRA_CALL_ID, 0)
        val room = intent.getStringExtra(EXTRA_ROOM) ?: ""
        val callerId = intent.getIntExtra(EXTRA_CALLER_ID, 0)
        val callerName = intent.getStringExtra(EXTRA_CALLER_NAME) ?: "Unknown"
        val callType = intent.getStringExtra(EXTRA_CALL_TYPE) ?: "audio"
        val sdpOffer = intent.getStringExtra(EXTRA_SDP_OFFER)
        // Extras default to 0, "" and "audio" as in handleStartRinging, and sdpOffer may be null.
        CallFlowLogger.log("Service", "handleAnswerCall", "👆 ACTION: ANSWER from banner (direct, no accept screen)", "callId" to callId, "caller" to callerName)

        // Flip the killed flag immediately so any in-flight START_RINGING is dropped
        markCallHandled(callId)

        // Kill ringtone/vibration/notification
        stopRingingInternal()

        // Deliver the invite directly to the call signaling manager, auto-accepted.
        AndroidCallSignalingManager.shared.emitCallEvent(
            IncomingCallEvent(
                callId = callId,
                room = room,
                callerId = callerId,
                callerName = callerName,
                callType = callType,
                sdpOffer = sdpOffer?.ifEmpty { null },
                accepted = true,
            )
        )

        // Bring MainActivity to front
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating a
            // second one; NEW_TASK is needed because a Service is starting it.
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        try {
            startActivity(mainIntent)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to bring MainActivity to front: ${e.message}")
        }
    }

    /**
     * Safe to call repeatedly: every teardown step runs only while isRinging is true. It is called
     * from the timeout job, decline, answer, STOP_RINGING, a new ring and onDestroy.
     */
    internal fun stopRingingInternal() {
        if (!isRinging) return
        isRinging = false
        ringingActive = false
        ringingRoom = ""
        ringingCallId = 0

        android.util.Log.d(TAG, "Stopping ringing")
        CallFlowLogger.log("Service", "stopRinging", "🔇 SOUND STOP — ringtone/vibration off")

        // Cancelling the timer stops a later timeout from firing into a ring that has already been
        // replaced.
        ringTimeoutJob?.cancel()
        ringTimeoutJob = null

        // Stop ringtone
        mediaPlayer?.let { mp ->
            try { mp.stop() } catch (_: Exception) {}
            // MediaPlayer.stop() throws when the player never reached a prepared or started state;
            // release() runs in its own try so it still happens.
            try { mp.release() } catch (_: Exception) {}
        }
        mediaPlayer = null

        // Stop vibration
        vibrator?.cancel()
        vibrator = null

        // Release wake lock
        if (wakeLock?.isHeld == true) wakeLock!!.release()
        // The held check avoids releasing a lock whose 125 s timeout already released it.
        wakeLock = null

        // Remove call notification
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        // The foreground card is re-asserted below, since removing the ring notification leaves
        // the service needing its own card.
        notificationManager.cancel(CALL_NOTIFICATION_ID)

        // Show the ongoing notification
        if (ActiveCall.isActive) showCallOngoingNotification() else showOngoingNotification()
    }

    /**
     * The assignment to mediaPlayer happens only after the apply block finishes. If prepare() or
     * start() throws, mediaPlayer keeps its old value and the local player, captured through also,
     * is released in the catch.
     */
    private fun startRingtone() {
        var player: MediaPlayer? = null
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            mediaPlayer = MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(applicationContext, uri)
                isLooping = true
                prepare()
                start()
            }
            // RingtoneManager may return no default ringtone URI, in which case setDataSource
            // throws and the catch path runs.
            CallFlowLogger.log("Service", "startRingtone", "🔊 SOUND START — incoming ringtone playing", "uri" to uri?.toString())
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Ringtone failed", e)
            if (player !== mediaPlayer) try { player?.release() } catch (_: Exception) {}
            CallFlowLogger.log("Service", "startRingtone", "🔊 SOUND FAILED", "err" to (e.message ?: "?"))
        }
    }

    private fun startVibration() {
        try {
            // API 31 and later expose the vibrator through VibratorManager; older versions use the
            // deprecated VIBRATOR_SERVICE.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // Timings in ms: wait 0, vibrate 1000, pause 500, vibrate 1000, pause 500. A repeat
            // index of 0 loops the whole 3000 ms cycle until cancel().
            val pattern = longArrayOf(0, 1000, 500, 1000, 500)
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Vibration failed", e)
        }
    }

    // ── Ongoing notification ──

    private fun showCallOngoingNotification() {
        // With no active call info there is nothing to show, so no notification is posted and no
        // foreground promotion happens.
        val info = ActiveCall.info.value ?: return
        val typeLabel = if (info.isVideo)
            CalvenixLocaleManager.getZString(this, "CALL_ONGOING_VIDEO", "Ongoing video call")
        else
            CalvenixLocaleManager.getZString(this, "CALL_ONGOING_VOICE", "Ongoing voice call")

        // Falls back to reopening MainActivity when ActiveCall supplies no intent to return to the
        // call screen.
        val returnIntent = ActiveCall.returnIntent ?: Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        // Fixed request codes 7001 and 7002 make each re-post update the same PendingIntents
        // instead of creating new ones.
        val contentPi = PendingIntent.getActivity(
            this, 7001, returnIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val endIntent = Intent(this, CalvenixConnectionService::class.java).apply {
            action = ACTION_END_CALL
        }
        val endPi = PendingIntent.getService(
            this, 7002, endIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(typeLabel)
            .setContentText(info.contactName)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPi)
            .addAction(R.drawable.ic_launcher_foreground,
                CalvenixLocaleManager.getZString(this, "CALL_END", "End call"), endPi)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // Post the card first, so it is shown even if the foreground promotion below is refused.
        try {
            // Posted with the same id that startForeground uses below, so a successful promotion
            // takes over this exact card.
            getSystemService(NotificationManager::class.java)!!.notify(CALL_ONGOING_NOTIFICATION_ID, builder)
            CallFlowLogger.log("Service", "callOngoing", "Ongoing-call card posted (notify)", "caller" to info.contactName)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "ongoing-call notify failed", e)
        }

        // Promote to a foreground service, trying the foreground service types in order
        // until one is accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Types are tried from the broadest combination to DATA_SYNC; a type the system
            // rejects throws, and the loop moves on to the next one.
            val types = listOf(
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
            var promoted = false
            for (type in types) {
                try {
                    // The first type the system accepts ends the loop.
                    startForeground(CALL_ONGOING_NOTIFICATION_ID, builder, type)
                    CallFlowLogger.log("Service", "callOngoing", "Ongoing-call FGS promoted (type=$type)", "caller" to info.contactName)
                    promoted = true
                    break
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "startForeground FGS type=$type rejected: ${e.message}")
                }
            }
            if (!promoted) {
                // The notify() card above is still shown.
                android.util.Log.w(TAG, "ongoing-call: all FGS types rejected — notify() card still shown")
            }
        } else {
            try {
                // Before API 30 no service type is passed to startForeground.
                startForeground(CALL_ONGOING_NOTIFICATION_ID, builder)
                CallFlowLogger.log("Service", "callOngoing", "Ongoing-call FGS promoted (legacy)", "caller" to info.contactName)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "ongoing-call startForeground failed — notify() card still shown", e)
            }
        }
    }

    /**
     * Shows the low-priority "secure connection" card on its own channel under
     * ONGOING_NOTIFICATION_ID.
     */
    private fun showOngoingNotification() {
        val mainIntent = Intent(this, MainActivity::class.java)
        // Request code 0 is shared by every re-post; FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent.
        val mainPendingIntent = PendingIntent.getActivity(
            this, 0, mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, ONGOING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Calvenix")
            .setContentText(CalvenixLocaleManager.getZString(this, "NOTIF_SECURE_ACTIVE", "Secure connection active"))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(mainPendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        try {
            // On API 34 and later startForeground must be given a service type, and DATA_SYNC is
            // used for the idle connection.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(ONGOING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(ONGOING_NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // A refused promotion is only logged, and the service keeps running as a background
            // service.
            android.util.Log.e(TAG, "startForeground failed", e)
        }
    }

    private fun createNotificationChannels() {
        // Creating a channel that already exists only updates its name and description, so calling
        // this on every onCreate keeps user-changed channel settings.
        val manager = getSystemService(NotificationManager::class.java)!!

        // Persistent connection channel (low importance, no sound)
        val channel = NotificationChannel(
            ONGOING_CHANNEL_ID,
            CalvenixLocaleManager.getZString(this, "NOTIF_CH_SECURE", "Secure Connection"),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = CalvenixLocaleManager.getZString(this@CalvenixConnectionService, "NOTIF_CH_SECURE_DESC", "Maintains secure connection for calls and messages")
            setShowBadge(false)
            enableVibration(false)
            // This channel has no sound or vibration, so the persistent card never alerts.
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)

        // Incoming calls channel (high importance, without channel sound or vibration;
        // the service plays the ringtone and vibration itself).
        val callChannel = NotificationChannel(
            CALL_CHANNEL_ID,
            CalvenixLocaleManager.getZString(this, "NOTIF_CH_CALLS", "Incoming Calls"),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CalvenixLocaleManager.getZString(this@CalvenixConnectionService, "NOTIF_CH_CALLS_DESC", "Notifications for incoming voice and video calls")
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Call notifications are set to show through Do Not Disturb. The channel has no sound
            // of its own; startRingtone and startVibration provide the alert.
            setBypassDnd(true)
            enableVibration(false)
            setSound(null, null)
        }
        manager.createNotificationChannel(callChannel)
    }

    /**
     * Sends a decline for an incoming call in the background.
     */
    private fun publishDecline(room: String, callId: Int, calleeProfileId: Int) {
        // With an empty room or a callId of 0 or less there is no call to decline, so nothing is
        // sent.
        if (room.isEmpty() || callId <= 0) return
        serviceScope.launch(Dispatchers.IO) {
            // The action object is built and invoked immediately on the IO coroutine, and its
            // result is not used.
            PublishDeclineAction(this@CalvenixConnectionService, callId, room, calleeProfileId)()
        }
    }

    /** Stops the service once no call is ringing or live, unless it runs in persistent mode. */
    internal fun stopIfTransient() {
        // In persistent mode the service is never stopped here, even when no call remains.
        if (shouldRunPersistent(applicationContext, savedProfileId)) return
        // Stops only when nothing is ringing and no call is live.
        if (!isRinging && !ActiveCall.isActive) {
            CallFlowLogger.log("Service", "stopIfTransient", "Path A → call over, stopping transient service")
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
            stopSelf()
        } else CallFlowLogger.log("Service", "stopIfTransient", "SKIP — call still live", "ringing" to isRinging.toString(), "activeCall" to ActiveCall.isActive.toString())
    }

    /**
     * Ringing is torn down first, releasing the player, vibrator and wake lock and re-posting the
     * card, while the scope is still alive. Cancelling the scope then ends both collectors and any
     * IO work still pending.
     */
    override fun onDestroy() {
        android.util.Log.d(TAG, "onDestroy")
        stopRingingInternal()
        networkMonitor?.unregister()
        networkMonitor = null
        serviceScope.cancel()
        MqttReconnectWorker.cancel(applicationContext)
        super.onDestroy()
    }

    /**
     * Companion state is process-wide and survives individual service instances, so ringing flags
     * and blocks carry over across restarts within the same process.
     */
    companion object {
        private const val TAG = "CalvenixConnectionSvc"
        const val ONGOING_CHANNEL_ID = "calvenix_connection"
        const val ONGOING_NOTIFICATION_ID = 9002

        // Call notification channel (separate from the ongoing service channel)
        const val CALL_CHANNEL_ID = "calvenix_calls"
        /**
         * 9001 is the ring, 9002 the plain card and 9003 the ongoing-call card. Distinct ids let
         * each one be cancelled without touching the others.
         */
        const val CALL_NOTIFICATION_ID = 9001

        // Call ongoing notification (shown during active/connecting call)
        const val CALL_ONGOING_NOTIFICATION_ID = 9003

        // Actions
        const val ACTION_CONNECT = "com.calvenix.app.CONNECT"
        const val ACTION_DISCONNECT = "com.calvenix.app.DISCONNECT"
        const val ACTION_RECONNECT = "com.calvenix.app.RECONNECT"
        const val ACTION_START_RINGING = "com.calvenix.app.START_RINGING"
        const val ACTION_STOP_RINGING = "com.calvenix.app.STOP_RINGING"
        const val ACTION_ANSWER_CALL = "com.calvenix.app.ANSWER_CALL"
        const val ACTION_SHOW_CALL_ONGOING = "com.calvenix.app.SHOW_CALL_ONGOING"
        const val ACTION_HIDE_CALL_ONGOING = "com.calvenix.app.HIDE_CALL_ONGOING"
        const val ACTION_END_CALL = "com.calvenix.app.END_CALL"
        /** Decline an incoming call from its heads-up banner without opening any screen. */
        const val ACTION_DECLINE_CALL = "com.calvenix.app.DECLINE_CALL"

        // Intent extras
        const val EXTRA_PROFILE_ID = "profile_id"
        /**
         * The call extras are shared by intents sent to this service and to IncomingCallActivity,
         * so both sides read the same keys.
         */
        const val EXTRA_TOKEN = "token"
        const val EXTRA_USERNAME = "username"
        const val EXTRA_ROOMS = "rooms"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_ROOM = "room"
        const val EXTRA_CALLER_ID = "caller_id"
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_CALL_TYPE = "call_type"
        const val EXTRA_SDP_OFFER = "sdp_offer"
        const val EXTRA_AUTO_ACCEPT = "auto_accept"
        const val EXTRA_CALLEE_PROFILE_ID = "callee_profile_id"

        // Ring timeout (120 seconds)
        const val RING_TIMEOUT_MS = 120_000L

        // Call ID whose ringing was killed via markCallHandled().
        private var killedCallId: Int = 0

        /** True while an incoming call is ringing. */
        @Volatile
        var ringingActive: Boolean = false

        /** Room the [ringingActive] flag refers to. */
        @Volatile
        var ringingRoom: String = ""

        /** Call ID the user answered. */
        @Volatile
        var answeredCallId: Int = 0

        /** Set when the ringing sound for a call has been killed; blocks START_RINGING. */
        @Volatile
        var soundKilled: Boolean = false
            /**
             * Only methods of this class write it: markCallHandled and stopRinging set it, and
             * handleStartRinging clears it.
             */
            private set

        /** Kill the ringing sound and block further ringing for the handled call. */
        fun stopRinging(context: Context) {
            // killedCallId is not changed here, so the block lasts until a START_RINGING arrives
            // with a nonzero callId that differs from the last id passed to markCallHandled.
            soundKilled = true
            android.util.Log.d(TAG, "KILL SOUND: blocked for callId=$killedCallId")
            val intent = Intent(context, CalvenixConnectionService::class.java).apply {
                action = ACTION_STOP_RINGING
            }
            // Plain startService: handling STOP_RINGING does not require a new foreground
            // promotion from the caller.
            context.startService(intent)
        }

        /** User answered the call. */
        fun markAnswered(callId: Int) {
            // The answered call id is only recorded here; ringing is not stopped and nothing is
            // sent.
            answeredCallId = callId
            android.util.Log.d(TAG, "Call $callId ANSWERED — a pending/duplicate decline will be cancelled")
        }

        /** Show the ongoing-call notification. */
        fun showCallOngoing(context: Context) {
            val intent = Intent(context, CalvenixConnectionService::class.java).apply {
                action = ACTION_SHOW_CALL_ONGOING
            }
            // Started as a foreground service; onStartCommand posts the call card before
            // dispatching the action.
            context.startForegroundService(intent)
        }

        /** Restore the normal ongoing card and remove the ongoing-call notification. */
        fun hideCallOngoing(context: Context) {
            // Plain startService is used: onStartCommand re-asserts the foreground card itself,
            // and the action then swaps in the plain card.
            val intent = Intent(context, CalvenixConnectionService::class.java).apply {
                action = ACTION_HIDE_CALL_ONGOING
            }
            // Plain startService: onStartCommand re-asserts the foreground notification itself.
            context.startService(intent)
        }

        /** Called by decline paths to mark a callId as killed */
        fun markCallHandled(callId: Int) {
            // Setting killedCallId together with soundKilled makes the block specific to this
            // call. A later START_RINGING for another nonzero id lifts it.
            killedCallId = callId
            soundKilled = true
            android.util.Log.d(TAG, "Call $callId marked as handled — blocking all ringing")
        }

        /**
         * Returns true without GMS. Otherwise it reads "push_delivery_<pid>", which defaults to
         * "fcm"; for example, profile 7 with the value "service" gives true, any other value gives
         * false, and an exception gives false.
         */
        fun shouldRunPersistent(context: Context, profileId: Int): Boolean {
            if (!com.calvenix.app.CalvenixApplication.hasGms) return true
            return try {
                val sm = SecureStorageManager(context)
                val pid = if (profileId > 0) profileId else sm.getLastLoggedInProfileId()
                sm.getSharedPreferences().getString("push_delivery_$pid", "fcm") == "service"
            } catch (_: Exception) { false }
        }

        /**
         * Convenience: start the service and connect MQTT.
         */
        fun startAndConnect(
            context: Context,
            profileId: Int,
            token: String,
            username: String,
            rooms: ArrayList<String>
        ) {
            val intent = Intent(context, CalvenixConnectionService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_PROFILE_ID, profileId)
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_USERNAME, username)
                putStringArrayListExtra(EXTRA_ROOMS, rooms)
            }
            // Started as a foreground service, so onStartCommand posts a card before handleConnect
            // runs.
            context.startForegroundService(intent)
        }

        /**
         * Convenience: start ringing for an incoming call.
         */
        fun startRinging(
            context: Context,
            callId: Int,
            room: String,
            callerId: Int,
            callerName: String,
            callType: String,
            sdpOffer: String? = null,
            calleeProfileId: Int = 0,
        ) {
            val intent = Intent(context, CalvenixConnectionService::class.java).apply {
                action = ACTION_START_RINGING
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_ROOM, room)
                putExtra(EXTRA_CALLER_ID, callerId)
                putExtra(EXTRA_CALLER_NAME, callerName)
                putExtra(EXTRA_CALL_TYPE, callType)
                // The offer extra is left out when null, so receivers read it back as null through
                // getStringExtra.
                if (sdpOffer != null) {
                    putExtra(EXTRA_SDP_OFFER, sdpOffer)
                }
                putExtra(EXTRA_CALLEE_PROFILE_ID, calleeProfileId)
            }
            // Same foreground start as startAndConnect; the ring notification is posted later,
            // inside handleStartRinging.
            context.startForegroundService(intent)
        }

        /** Convenience: disconnect MQTT. */
        fun stop(context: Context) {
            val intent = Intent(context, CalvenixConnectionService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            // The DISCONNECT path cancels the worker, removes the foreground card and stops the
            // service.
            context.startService(intent)
        }
    }
}
