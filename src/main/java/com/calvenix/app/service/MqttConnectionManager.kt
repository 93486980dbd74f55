/*
 * Keeps one shared MQTT client connected and turns its incoming traffic into events on
 * MqttEventBus. ensureConnected is the single entry for connecting: it runs under a mutex, saves
 * the credentials and room list, wires the client's callbacks once, connects and then subscribes
 * every saved room. The network callback and a seven-second watchdog loop both reuse those saved
 * credentials to call ensureConnected again after a drop. disconnect clears the saved state, which
 * stops both from reconnecting. updateRooms and addActiveRoom change the saved room list and
 * subscribe right away only while CONNECTED.
 */
package com.calvenix.app.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import com.calvenix.app.SessionManager
import com.calvenix.app.CalvenixApplication
import com.calvenix.app.debug.DebugLogUploader
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.update.AppUpdateGate
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.network.ConnectionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * MqttConnectionManager — keeps the shared MQTT client connected.
 *
 * - Mutex prevents concurrent connect() calls
 * - Stores credentials and rooms for reconnection
 * - Wires ALL callbacks once before connecting
 * - Network callback and watchdog for auto-reconnect
 */
object MqttConnectionManager {
    private const val TAG = "MqttConnMgr"

    // ─── Application-scoped coroutine scope ───────────────────────────────
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The network callback and the watchdog can both call ensureConnected at nearly the same time;
     * the second caller waits here and then takes the early CONNECTED return instead of starting
     * another connect.
     */
    private val connectMutex = Mutex()  // prevents concurrent connect() calls

    // ─── Retained credentials for reconnection ──────────────────────
    private var savedUsername: String? = null
    /**
     * These three credentials are read into locals by the network callback and the watchdog, and
     * any automatic reconnect needs all three to be non-null.
     */
    private var savedToken: String? = null
    private var savedProfileId: Int? = null
    /**
     * Every write is done under synchronized(this) on this object; addActiveRoom depends on that
     * lock for its check-then-append, and each write swaps in a whole new list.
     */
    @Volatile private var savedRooms: List<String> = emptyList()
    /**
     * Set by the first wireCallbacks call and cleared by disconnect, so callbacks are wired again
     * after a disconnect.
     */
    private var callbacksWired = false

    /**
     * A getter, so each use reads AndroidMqttClient.shared again rather than keeping a reference.
     */
    private val mc get() = AndroidMqttClient.shared

    /**
     * Exposes the client's own state flow, so the value seen here is always the one the client
     * itself reports.
     */
    val connectionState get() = mc.connectionState

    // ─── Status message (shown during connection phases) ─────────────
    private val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    // ─── Connect with credentials (idempotent, mutex-protected) ──────
    suspend fun ensureConnected(
        username: String,
        token: String,
        profileId: Int,
        rooms: List<String> = emptyList()
    ): Result<Unit> {
        // withLock is inline, so the return statements inside the block leave ensureConnected
        // itself.
        connectMutex.withLock {
            // Already connected? Skip
            if (mc.connectionState.value == ConnectionState.CONNECTED) {
                Log.d(TAG, "Already CONNECTED, skipping")
                // Still update rooms if provided
                if (rooms.isNotEmpty()) {
                    synchronized(this) { savedRooms = rooms }
                    // Each subscribe has its own runCatching, so one failing room neither stops
                    // the others nor changes the success result.
                    rooms.forEach { runCatching { mc.subscribeToRoom(it) } }
                }
                return Result.success(Unit)
            }

            // Save credentials for reconnection
            savedUsername = username
            // Credentials are saved before the connect attempt, so after a failure the watchdog
            // and network callback still have them to retry with.
            savedToken = token
            savedProfileId = profileId
            // An empty rooms argument keeps the previous list; for example, a reconnect that
            // passes savedRooms back in leaves the list unchanged.
            if (rooms.isNotEmpty()) synchronized(this) { savedRooms = rooms }

            Log.d(TAG, "Connecting MQTT for profileId=$profileId...")
            _statusMessage.value = "Connecting to secure network..."

            // Wire callbacks before connecting
            wireCallbacks(profileId)

            // Initialize with the broker
            mc.initialize("mqtt.messenger.example", 8883)

            // Connect — the token is passed for both credentials
            val result = mc.connect(token, token, profileId)

            if (result.isSuccess) {
                Log.d(TAG, "CONNECTED! Subscribing to ${savedRooms.size} rooms")
                _statusMessage.value = "Connected!"
                // This subscribes savedRooms, not the rooms argument, so rooms added through
                // addActiveRoom while disconnected are included. Each failure is skipped on its
                // own.
                savedRooms.forEach { runCatching { mc.subscribeToRoom(it) } }
            } else {
                val ex = result.exceptionOrNull()
                Log.e(TAG, "Connect FAILED: ${ex?.message}")
                // Record the host and exception details of the failed connect
                CallFlowLogger.log("MQTT", "connect", "❌ MQTT CONNECT FAILED",
                    "host" to "mqtt.messenger.example:8883",
                    "ex" to (ex?.javaClass?.simpleName ?: "null"),
                    "msg" to (ex?.message ?: "null"),
                    "cause" to (ex?.cause?.javaClass?.simpleName ?: "null"),
                    "causeMsg" to (ex?.cause?.message ?: "null")
                )
                // Nothing here retries. A retry comes only from the watchdog or the network
                // callback, using the credentials saved above.
                _statusMessage.value = "Connection failed, retrying..."
            }
            // A failed connect is handed back as a failed Result; it is not thrown from here.
            return result
        }
    }

    // ─── Wire all MQTT callbacks once ──
    private fun wireCallbacks(profileId: Int) {
        // This guard is not synchronized; it is only called from ensureConnected while the mutex
        // is held.
        if (callbacksWired) return
        callbacksWired = true
        // Copies the current shared client once, so every callback below is set on the same
        // instance.
        val mc = mc

        Log.d(TAG, "Wiring MQTT callbacks for profileId=$profileId")

        // Chat message
        mc.onMessageReceived = { msg ->
            MqttEventBus.tryEmit(
                MqttEvent.ChatMessage(
                    msg.room,
                    JSONObject().apply {
                        put("id", msg.id)
                        // Null fields become "" or 0L, so the JSON always carries every key; for
                        // example, a message with no body gets "body": "".
                        put("messageGuid", msg.messageGuid ?: "")
                        put("senderId", msg.senderId)
                        put("senderUsername", msg.senderUsername ?: "")
                        put("messageType", msg.messageType)
                        put("body", msg.body ?: "")
                        put("replyToId", msg.replyToId ?: 0L)
                        put("isEdited", msg.isEdited)
                        put("createdAt", msg.createdAt ?: "")
                    }
                )
            )
            // Show notification for incoming message
            try {
                // The bus event has already been sent before this try, so a failure during the
                // notification step only logs a warning and does not lose the chat event.
                val ctx = CalvenixApplication.appContext
                val previewText = when (msg.messageType.lowercase()) {
                    "image", "photo" -> CalvenixLocaleManager.getZString(ctx, "[CL_MSG_PHOTO]", "Photo").let { "📷 $it" }
                    "video" -> CalvenixLocaleManager.getZString(ctx, "[CL_MSG_VIDEO]", "Video").let { "🎥 $it" }
                    "audio", "voice" -> CalvenixLocaleManager.getZString(ctx, "[CL_MSG_AUDIO]", "Audio").let { "🎤 $it" }
                    "file", "document" -> CalvenixLocaleManager.getZString(ctx, "[CL_MSG_FILE]", "File").let { "📎 $it" }
                    "location" -> CalvenixLocaleManager.getZString(ctx, "[CL_MSG_LOCATION]", "Location").let { "📍 $it" }
                    else -> msg.body ?: ""
                }
                // Null when there is no active account, and it is passed to dispatch as null.
                val selfId = SessionManager.activeAccount?.profileid
                // The display name is looked up by room, with ContactNameCache's default used when
                // nothing is cached.
                CalvenixLobby.dispatch(CalvenixApplication.appContext, IncomingEvent.Message(
                    msg.room,
                    msg.id,
                    msg.messageGuid,
                    ContactNameCache.getNameOrDefault(msg.room),
                    msg.messageType,
                    selfId,
                    IncomingEvent.Source.CALVENIX_FIRE
                ))
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Failed to show notification: ${e.message}")
            }
        }

        // Typing indicator
        mc.onTypingReceived = { event ->
            Log.d(TAG, "TYPING recv room=${event.room} sender=${event.senderId} typing=${event.isTyping}")
            MqttEventBus.tryEmit(MqttEvent.TypingIndicator(event.room, event.senderId, event.isTyping))
        }

        // Read receipt
        mc.onReadReceiptReceived = { room, reader, msgId ->
            MqttEventBus.tryEmit(MqttEvent.ReadReceipt(room, reader, msgId))
        }

        // Reactions
        mc.onReactionReceived = { room, msgId, reactorId, emoji, action ->
            MqttEventBus.tryEmit(MqttEvent.Reaction(room, msgId, reactorId, emoji, action))
        }

        // Incoming call
        mc.onIncomingCallReceived = { callId, room, callerId, callerName, callType ->
            MqttEventBus.tryEmit(MqttEvent.IncomingCall(callId, room, callerId, callerName, callType))
        }

        // Call ended
        mc.onCallEndedReceived = { callId, room, reason ->
            MqttEventBus.tryEmit(MqttEvent.CallEnded(callId, room, reason))
        }

        // Call signal catch-all
        mc.onCallSignalReceived = { room, eventType, payload ->
            val senderId = payload.optInt("senderId", 0)
            val callId = payload.optInt("callId", 0)
            val typedEvent: MqttEvent = when (eventType) {
                "invite" -> MqttEvent.CallInvite(room, senderId, callId, payload.optString("callType", "audio"))
                "ringing" -> MqttEvent.CallRingingAck(room, senderId, callId)
                "accept" -> MqttEvent.CallAccepted(room, senderId, callId)
                "decline" -> MqttEvent.CallDeclined(room, senderId, callId, payload.optString("reason", ""))
                "cancel" -> MqttEvent.CallCancel(room, senderId, callId)
                "cancel_ack" -> MqttEvent.CallCancelAck(room, senderId, callId)
                "timeout" -> MqttEvent.CallTimeout(room, senderId, callId)
                "ping" -> MqttEvent.CallPing(room, senderId, payload.optString("callType", "audio"))
                "pong" -> MqttEvent.CallPong(room, senderId, payload.optString("status", "available"))
                else -> MqttEvent.CallSignal(room, eventType, payload)
            }
            MqttEventBus.tryEmit(typedEvent)
        }

        // Session invalidated
        mc.onSessionInvalidated = {
            MqttEventBus.tryEmit(MqttEvent.SessionInvalidated)
        }

        // Remote wipe
        mc.onRemoteWipeTriggered = {
            MqttEventBus.tryEmit(MqttEvent.RemoteWipe)
        }

        // App update signal
        mc.onAppUpdateSignal = {
            AppUpdateGate.onUpdateSignal(com.calvenix.app.CalvenixApplication.appContext)
        }

        // Debug log pull — upload the logs now
        mc.onDebugLogPull = {
            com.calvenix.app.debug.DebugLogUploader.pullNow(com.calvenix.app.CalvenixApplication.appContext)
        }
    }

    // ─── Register network callback for auto-reconnect ──────────────────
    private var networkCallbackRegistered = false
    /**
     * Stays null until registerNetworkCallback runs; until then hasInternet reports true.
     */
    private var connectivityManager: ConnectivityManager? = null

    fun registerNetworkCallback(context: Context) {
        // Registration, and the watchdog start below, happen at most once; later calls return at
        // once.
        if (networkCallbackRegistered) return
        networkCallbackRegistered = true

        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only networks with the INTERNET capability trigger onAvailable.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager?.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network AVAILABLE — checking MQTT state")
                val currentState = mc.connectionState.value
                // Skips CONNECTING as well as CONNECTED, so a network change during a connect
                // attempt does not queue another one.
                if (currentState != ConnectionState.CONNECTED && currentState != ConnectionState.CONNECTING) {
                    val username = savedUsername
                    val token = savedToken
                    val profileId = savedProfileId
                    // After disconnect, or before the first ensureConnected, the credentials are
                    // null and no reconnect is started.
                    if (username != null && token != null && profileId != null) {
                        Log.d(TAG, "Auto-reconnecting MQTT after network restore")
                        // ensureConnected suspends, so it runs in the IO scope rather than in the
                        // system callback.
                        scope.launch {
                            ensureConnected(username, token, profileId, savedRooms)
                        }
                    }
                }
            }

            // Losing a network only logs; recovery comes from a later onAvailable or from the
            // watchdog.
            override fun onLost(network: Network) {
                Log.w(TAG, "Network LOST")
            }
        })

        Log.d(TAG, "Network callback registered")

        // Safety net: the callback above only fires when a network becomes available. The
        // watchdog notices MQTT is down while the internet is up and forces a reconnect.
        startReconnectWatchdog()
    }

    // ─── Reconnect watchdog: heal MQTT drops that happen with the network still present ──
    @Volatile private var watchdogStarted = false

    private fun startReconnectWatchdog() {
        if (watchdogStarted) return
        watchdogStarted = true
        scope.launch {
            while (true) {
                // Polls every 7 seconds, so a drop with the network still up is noticed within
                // about 7 seconds, plus the time the connect takes.
                kotlinx.coroutines.delay(7_000)
                val state = mc.connectionState.value
                val username = savedUsername
                val token = savedToken
                val profileId = savedProfileId
                // All conditions must hold: not CONNECTED or CONNECTING, all three credentials
                // present, and an active network with internet.
                if (state != ConnectionState.CONNECTED && state != ConnectionState.CONNECTING &&
                    username != null && token != null && profileId != null && hasInternet()
                ) {
                    Log.d(TAG, "Watchdog: MQTT=$state + internet present → forcing reconnect")
                    // runCatching keeps an exception from ending the loop; the loop itself has no
                    // exit condition.
                    runCatching { ensureConnected(username, token, profileId, savedRooms) }
                }
            }
        }
    }

    fun hasInternet(): Boolean {
        // With no manager registered yet, it answers true, so the watchdog is not held back by the
        // missing check.
        val cm = connectivityManager ?: return true
        // No active network, or no capabilities for it, counts as no internet.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ─── Disconnect ────────────────────────────────────────────────────
    fun disconnect() {
        Log.d(TAG, "Disconnecting MQTT")
        // Credentials are cleared before the client disconnects, so a watchdog tick or network
        // callback that sees the new disconnected state finds nothing to reconnect with.
        savedUsername = null
        savedToken = null
        savedProfileId = null
        synchronized(this) { savedRooms = emptyList() }
        // The next ensureConnected wires callbacks again, onto whatever client
        // AndroidMqttClient.shared returns at that time.
        callbacksWired = false
        mc.disconnect()
    }

    // ─── Update rooms ──────────────────────────────────────────────────
    fun updateRooms(rooms: List<String>) {
        // Replaces the whole list, and an empty list clears it; rooms dropped from the list are
        // not unsubscribed here.
        synchronized(this) { savedRooms = rooms }
        // While not connected, the list is only stored, and ensureConnected subscribes it after
        // its next successful connect.
        if (mc.connectionState.value == ConnectionState.CONNECTED) {
            scope.launch {
                rooms.forEach { runCatching { mc.subscribeToRoom(it) } }
            }
        }
    }

    /**
     * Subscribe to a single room on the *existing* MQTT connection — no reconnect, no full
     * resubscribe. The room is kept in [savedRooms] so it is subscribed again on a later
     * reconnect. If not currently CONNECTED, the room is only remembered — [ensureConnected]
     * subscribes the full set (savedRooms) on its next successful connect.
     */
    fun addActiveRoom(room: String) {
        // An empty room name is ignored and never saved.
        if (room.isEmpty()) return
        // The check and the append happen under one lock, so two concurrent adds cannot lose each
        // other or add a duplicate.
        synchronized(this) { if (room !in savedRooms) savedRooms = savedRooms + room }
        if (mc.connectionState.value == ConnectionState.CONNECTED) {
            scope.launch {
                try {
                    mc.subscribeToRoom(room)
                } catch (e: Exception) {
                    // A failed subscribe leaves the room in savedRooms, so it is subscribed again
                    // on the next successful connect.
                    Log.w(TAG, "addActiveRoom subscribe failed for $room", e)
                }
            }
        }
    }
}
