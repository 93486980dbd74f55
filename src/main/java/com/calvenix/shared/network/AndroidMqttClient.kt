/*
 * Wraps a HiveMQ MQTT 5 async client as the app's MqttClient. It builds one client with automatic
 * reconnect, keeps a ConnectionState flow in step with the library, subscribes per room and per
 * profile, and turns incoming publishes into callbacks. initialize() must run before connect(),
 * subscribeToRoom() or publish(). connect() stores the credentials and profile id that
 * reconnect(), the connected listener and the own-event filters read later. Every incoming publish
 * goes through routePublish(), which picks a handler by topic shape, and disconnect() tears down
 * the scope, the client and the subscribed-room record together.
 */
package com.calvenix.shared.network

import com.hivemq.client.mqtt.MqttClientState
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish
import android.content.Context
import com.calvenix.app.service.MqttReconnectWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.future.await
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Its mutable connection fields are read from library listener threads, IO coroutines and callers
 * without locking. Only connectingToken is volatile, and subscribedRooms is a concurrent set.
 */
class AndroidMqttClient : MqttClient {

    /**
     * Null until initialize() builds it and again after disconnect(). Each method that talks to
     * the broker reads it once into a local, then returns, fails or throws when it is null.
     */
    private var client: Mqtt5AsyncClient? = null
    /**
     * Set by connect() before any early return, so reconnect(), the connected listener and the
     * skip-own-event checks see the latest values. disconnect() clears the token and profile id
     * but leaves the username.
     */
    private var currentProfileId: Int? = null
    private var currentToken: String? = null
    private var currentUsername: String? = null

    // Tracks the token we're actively trying to connect with, so we can detect
    // a token change mid-CONNECTING.
    @Volatile private var connectingToken: String? = null

    /**
     * Written by the library's connected and disconnected listeners, by connect() and by the
     * reconcile loop in initialize(), so the last writer wins.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private var brokerHost: String = "broker.example"
    private var brokerPort: Int = 8883
    /**
     * Rooms whose full topic set was subscribed. The connected listener replays it because
     * connect() asks for a clean start, which drops the broker's copy of the subscriptions.
     */
    private val subscribedRooms = ConcurrentHashMap.newKeySet<String>()
    /**
     * Owns the reconcile loop and the coroutines launched from the connected listener.
     * disconnect() cancels it and swaps in a new one, which is why it is a var.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Call ended handler: (callId, room, reason)
    var onCallEndedReceived: ((callId: Int, room: String, reason: String) -> Unit)? = null

    // Chat message handlers
    override var onMessageReceived: ((MqttChatMessage) -> Unit)? = null

    /** Every chat message from another profile, as a flow beside [onMessageReceived]. */
    private val _incomingMessages = MutableSharedFlow<MqttIncomingMessage>(extraBufferCapacity = 64)
    /**
     * With no collector, or with 64 undelivered items already buffered, tryEmit drops the message
     * from this flow while onMessageReceived still gets it.
     */
    val incomingMessages: SharedFlow<MqttIncomingMessage> = _incomingMessages.asSharedFlow()
    override var onTypingReceived: ((MqttTypingEvent) -> Unit)? = null
    override var onReadReceiptReceived: ((room: String, profileId: Int, lastReadMessageId: Long) -> Unit)? = null
    override var onSessionInvalidated: (() -> Unit)? = null
    override var onRemoteWipeTriggered: (() -> Unit)? = null
    var onDebugLogPull: (() -> Unit)? = null

    // Call signal handler: (room, eventType, JSONObject payload)
    var onCallSignalReceived: ((room: String, eventType: String, json: JSONObject) -> Unit)? = null
    var onIncomingCallReceived: ((callId: Int, room: String, callerId: Int, callerName: String, callType: String) -> Unit)? = null
    // Real-time reaction events
    var onReactionReceived: ((room: String, messageId: Long, profileId: Int, emoji: String, action: String) -> Unit)? = null

    // App update check signal
    var onAppUpdateSignal: (() -> Unit)? = null

    /**
     * Records the effective host and port, then builds the client once. A second call while a
     * client exists only overwrites brokerHost and brokerPort; the existing client keeps the host
     * and port it was built with.
     */
    override fun initialize(brokerHost: String, port: Int) {
        // Runs and tests point the client at another broker with the calvenix.mqtt.host and
        // calvenix.mqtt.port system properties; the callers' host and port stay the defaults.
        val brokerHost = System.getProperty("calvenix.mqtt.host") ?: brokerHost
        val port = System.getProperty("calvenix.mqtt.port")?.toIntOrNull() ?: port
        this.brokerHost = brokerHost
        this.brokerPort = port

        if (client != null) {
            return
        }

        val builder = com.hivemq.client.mqtt.MqttClient.builder()
            .useMqttVersion5()
            .identifier("calvenix-${UUID.randomUUID().toString().take(8)}")
            .serverHost(brokerHost)
            .serverPort(port)

        // Enable TLS for port 8883.
        val clientWithTls = if (port == 8883) {
            // TLS is switched on only for port 8883 exactly. For example, 1883 or an override such
            // as 8884 builds a plain TCP client.
            builder.sslWithDefaultConfig()
        } else {
            builder
        }

        // The library reconnects by itself after a drop, waiting 1s at first and backing off to at
        // most 30s. That is why connect() and the reconcile loop both check client.state instead
        // of trusting _connectionState.
        client = clientWithTls
            .automaticReconnect()
            .initialDelay(1, TimeUnit.SECONDS)
            .maxDelay(30, TimeUnit.SECONDS)
            .applyAutomaticReconnect()
            .addDisconnectedListener { context ->
                val cause = context.cause?.message ?: "unknown"
                android.util.Log.w("MqttControl", "DISCONNECTED! cause=$cause, source=${context.source}")
                _connectionState.value = ConnectionState.DISCONNECTED
            }
            .addConnectedListener { _ ->
                android.util.Log.d("MqttControl", "CONNECTED listener fired! profileId=$currentProfileId")
                _connectionState.value = ConnectionState.CONNECTED
                val pid = currentProfileId
                if (pid != null && pid > 0) {
                    // Runs on a library thread, so the suspending, retrying control subscription
                    // is moved onto scope. The profile id is read at each connect, so a later
                    // connect() with another id changes what is subscribed on the next reconnect.
                    scope.launch { subscribeToControl(pid) }
                }
                // Needed after every connect and reconnect because the clean start leaves the new
                // session with no subscriptions.
                resubscribeAllRooms()
            }
            .buildAsync()

        // Register global publish listener for ALL incoming messages
        client?.publishes(MqttGlobalPublishFilter.ALL) { publish ->
            routePublish(publish)
        }

        // State reconciliation: every 3s, sync our state with the client's
        // real connection state in both directions.
        scope.launch {
            // The first check runs after 3s and then every 3s until scope is cancelled. A
            // disconnected client with state CONNECTING or ERROR is left alone; only a connected
            // client with a non-CONNECTED state, or the reverse, is repaired.
            delay(3000)
            while (true) {
                val realConnected = client?.state?.isConnected ?: false
                val appState = _connectionState.value

                if (realConnected && appState != ConnectionState.CONNECTED) {
                    // Client connected but our state stuck — fix it
                    android.util.Log.d("MqttControl", "reconcile: client IS connected but state=$appState → CONNECTED")
                    _connectionState.value = ConnectionState.CONNECTED
                } else if (!realConnected && appState == ConnectionState.CONNECTED) {
                    // Client disconnected but our state stuck on CONNECTED
                    android.util.Log.d("MqttControl", "reconcile: client NOT connected but state=CONNECTED → DISCONNECTED")
                    _connectionState.value = ConnectionState.DISCONNECTED
                }
                delay(3000)
            }
        }
    }

    /**
     * Takes one of four paths: return at once if the app state is CONNECTED or CONNECTING, adopt a
     * connection the library already holds, wait out a library reconnect in progress, or send a
     * fresh CONNECT. Failure sets ERROR. On each CONNECTED path the control subscription is
     * requested when profileId is positive; a null or 0 id skips it.
     */
    override suspend fun connect(username: String, passwordHash: String, profileId: Int?): Result<Unit> = withContext(Dispatchers.IO) {
        currentToken = passwordHash
        currentUsername = username
        currentProfileId = profileId

        // Already connected: just make sure the control topic is subscribed.
        if (_connectionState.value == ConnectionState.CONNECTED) {
            android.util.Log.d("MqttControl", "connect(): already CONNECTED, ensuring control sub")
            if (profileId != null && profileId > 0) {
                subscribeToControl(profileId)
            }
            return@withContext Result.success(Unit)
        }

        // A connect is already in progress; let it finish.
        if (_connectionState.value == ConnectionState.CONNECTING) {
            // Returns success without waiting, so a second caller learns the outcome only from
            // connectionState, not from this Result.
            android.util.Log.d("MqttControl", "connect(): CONNECTING in progress, returning (Mutex serialized)")
            return@withContext Result.success(Unit)
        }

        val currentClient = client ?: return@withContext Result.failure(IllegalStateException("Client not initialized"))

        // If the MQTT library is already connected (auto-reconnect succeeded) but our
        // state machine missed the CONNECTED event, sync our state and return early.
        if (currentClient.state.isConnected) {
            android.util.Log.d("MqttControl", "connect(): client already connected (auto-reconnect) — syncing CONNECTED")
            _connectionState.value = ConnectionState.CONNECTED
            if (profileId != null && profileId > 0) {
                subscribeToControl(profileId)
            }
            return@withContext Result.success(Unit)
        }

        // Client is mid-(re)connect: wait up to 10s for it to settle.
        val mqttState = currentClient.state
        // Any library state other than DISCONNECTED means a connect or reconnect is already under
        // way. The code polls it instead of sending a second CONNECT on top of it.
        if (mqttState != MqttClientState.DISCONNECTED) {
            android.util.Log.d("MqttControl", "connect(): client is $mqttState (auto-reconnecting) — waiting to settle")
            _connectionState.value = ConnectionState.CONNECTING
            var waited = 0
            // Polls every 500ms for at most 20 rounds, so 10s. For example, settling after 7
            // rounds logs 3500ms.
            while (!currentClient.state.isConnected && waited < 20) {
                delay(500)
                waited++
            }
            if (!currentClient.state.isConnected) {
                // Still not connected after 10s. With the SAME token the reconnect is
                // likely just slow; stay CONNECTING and let the CONNECTED listener and
                // the reconcile loop sync the state.
                if (passwordHash == connectingToken) {
                    android.util.Log.d("MqttControl", "connect(): still ${currentClient.state} with SAME token (slow link) — letting HiveMQ + reconcile settle, staying CONNECTING")
                    return@withContext Result.success(Unit)
                }
                // Token changed — force a clean reconnect.
                android.util.Log.w("MqttControl", "connect(): token CHANGED while ${currentClient.state} — forcing clean reconnect")
                // connectingToken holds the token of the last connectWith(), so a different
                // passwordHash means the library is retrying with other credentials. Disconnecting
                // lets the fresh CONNECT below carry the new one.
                try {
                    currentClient.disconnect()
                } catch (e: Exception) {
                    android.util.Log.w("MqttControl", "connect(): force-disconnect threw ${e.message} (ignored)")
                }
                // disconnect() returns a future that is not awaited, so this pause gives it time
                // before connectWith() is sent.
                delay(500)
                // Fall through to proceed with a fresh connectWith().
            } else {
                _connectionState.value = ConnectionState.CONNECTED
                if (profileId != null && profileId > 0) {
                    subscribeToControl(profileId)
                }
                android.util.Log.d("MqttControl", "connect(): auto-reconnect settled CONNECTED after ${waited * 500}ms")
                return@withContext Result.success(Unit)
            }
        }

        // Not connected yet, or forced-clean after token change:
        // safe to call connectWith() directly.
        _connectionState.value = ConnectionState.CONNECTING
        // Recorded before sending, so a later connect() can tell whether the library is retrying
        // with the same password as this one.
        connectingToken = passwordHash
        try {
            // Blocks this IO thread until CONNACK or 10s, and any failure, the timeout included,
            // lands in the catch. cleanStart(true) drops any earlier broker session.
            // sessionExpiryInterval is in seconds, so 3600 keeps the new session for an hour after
            // a drop.
            currentClient.connectWith()
                .simpleAuth()
                .username(username)
                .password(passwordHash.toByteArray(Charsets.UTF_8))
                .applySimpleAuth()
                .cleanStart(true)
                .sessionExpiryInterval(3600)
                .send()
                .get(10, TimeUnit.SECONDS)

            _connectionState.value = ConnectionState.CONNECTED
            android.util.Log.d("MqttControl", "connect(): CONNACK received, now CONNECTED")

            // The connected listener may also have launched a control subscription for the same
            // topic; in MQTT a repeated SUBSCRIBE to the same filter replaces the earlier one.
            delay(300)
            if (profileId != null && profileId > 0) {
                android.util.Log.d("MqttControl", "connect(): subscribing to control for profileId=$profileId")
                subscribeToControl(profileId)
            }

            Result.success(Unit)
        } catch (e: Exception) {
            // The client may have connected despite the exception; sync state instead of failing.
            if (currentClient.state.isConnected) {
                // The catch picks its outcome from the library state. Connected becomes success,
                // DISCONNECTED becomes ERROR with the exception, and any in-between state gets the
                // same 10s poll as above.
                android.util.Log.w("MqttControl", "connect() threw but client IS connected (auto-reconnect race) — syncing CONNECTED")
                _connectionState.value = ConnectionState.CONNECTED
                if (profileId != null && profileId > 0) {
                    subscribeToControl(profileId)
                }
                Result.success(Unit)
            } else if (currentClient.state == MqttClientState.DISCONNECTED) {
                android.util.Log.e("MqttControl", "connect() failed: ${e.javaClass.simpleName}: ${e.message}")
                _connectionState.value = ConnectionState.ERROR
                Result.failure(e)
            } else {
                // The MQTT library is auto-reconnecting: wait up to 10s for it.
                android.util.Log.w("MqttControl", "connect() threw, client is ${currentClient.state} — waiting for auto-reconnect")
                var waited = 0
                while (!currentClient.state.isConnected && waited < 20) {
                    delay(500)
                    waited++
                }
                if (!currentClient.state.isConnected) {
                    // Still reconnecting with the same token: stay CONNECTING and
                    // let the CONNECTED listener sync when the reconnect succeeds.
                    if (currentClient.state != MqttClientState.DISCONNECTED && passwordHash == connectingToken) {
                        // Both checks matter: a concurrent connect() with another token may have
                        // overwritten connectingToken, and a DISCONNECTED library will not retry.
                        // Either case ends in ERROR.
                        android.util.Log.d("MqttControl", "connect(): threw but still ${currentClient.state} (slow link, same token) — staying CONNECTING")
                        _connectionState.value = ConnectionState.CONNECTING
                        Result.success(Unit)
                    } else {
                        _connectionState.value = ConnectionState.ERROR
                        Result.failure(e)
                    }
                } else {
                    // Auto-reconnect succeeded. Sync state and return success.
                    _connectionState.value = ConnectionState.CONNECTED
                    if (profileId != null && profileId > 0) {
                        subscribeToControl(profileId)
                    }
                    Result.success(Unit)
                }
            }
        }
    }

    /**
     * Replays connect() with the credentials from the last connect() and fails fast after
     * disconnect(), which clears the token. When no client exists, it rebuilds one with the last
     * host and port first.
     */
    suspend fun reconnect(): Result<Unit> {
        val username = currentUsername ?: return Result.failure(IllegalStateException("No stored username"))
        val token = currentToken ?: return Result.failure(IllegalStateException("No stored token"))
        val profileId = currentProfileId
        
        if (client == null) {
            initialize(brokerHost, brokerPort)
        }
        return connect(username, token, profileId)
    }

    /**
     * Sends up to 3 SUBSCRIBE attempts for the profile's control topic, waiting 5s on each, with
     * 1s and 2s pauses between them. A full failure therefore takes about 18s. Failure is only
     * logged, never thrown, so callers cannot tell from the return.
     */
    private suspend fun subscribeToControl(profileId: Int) {
        val currentClient = client
        if (currentClient == null) {
            android.util.Log.e("MqttControl", "subscribeToControl: client is NULL!")
            return
        }
        android.util.Log.d("MqttControl", "subscribeToControl: starting for profileId=$profileId, connectionState=${_connectionState.value}")
        // Retry up to 3 times with 5s timeout each
        for (attempt in 1..3) {
            try {
                val future = currentClient.subscribeWith()
                    .topicFilter("calvenix/profile/$profileId/control")
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .send()
                // Blocks the calling thread for up to 5s; connect() and the connected listener
                // call it on Dispatchers.IO.
                future.get(5, TimeUnit.SECONDS)
                android.util.Log.d("MqttControl", "Subscribed to control topic: calvenix/profile/$profileId/control (attempt $attempt)")
                return
            } catch (e: java.util.concurrent.TimeoutException) {
                android.util.Log.e("MqttControl", "subscribeToControl attempt $attempt TIMED OUT after 5s for profileId=$profileId")
            } catch (e: Exception) {
                android.util.Log.e("MqttControl", "subscribeToControl attempt $attempt failed: ${e.javaClass.simpleName}: ${e.message}")
            }
            if (attempt < 3) {
                delay(attempt * 1000L) // backoff: 1s, 2s
            }
        }
        android.util.Log.e("MqttControl", "subscribeToControl FAILED after 3 attempts for profileId=$profileId")
    }

    /**
     * Runs the same retrying subscription without checking connection state or reporting failure.
     */
    suspend fun ensureControlSubscription(profileId: Int) {
        subscribeToControl(profileId)
    }

    internal suspend fun initializeSubscribeControl(pid: Int) {
        subscribeToControl(pid)
    }

    /**
     * Subscribes each given room, then the control topic for the stored profile id. Unlike the
     * private replay, a room whose subscription throws is still added to subscribedRooms. The next
     * CONNECTED replay then retries it, while direct subscribeToRoom() calls skip it.
     */
    internal suspend fun resubscribeAllRooms(rooms: Set<String>) {
        for (room in rooms) {
            try {
                subscribeToRoom(room)
            } catch (e: Exception) {
                subscribedRooms.add(room)
                e.printStackTrace()
            }
        }
        currentProfileId?.let { subscribeToControl(it) }
    }

    /** Reconnects with the stored credentials at once; [context] says why, for the log. */
    suspend fun reconnectNow(context: String) {
        android.util.Log.d("MqttControl", "reconnectNow: $context")
        // getOrThrow() rethrows the Result's exception, and inside a launchRetryIO block that
        // throw is what schedules MqttReconnectWorker. A connect() left CONNECTING returns success
        // and does not throw.
        reconnect().getOrThrow()
    }

    /**
     * Both outlets get every delivered message. The callback sees the full body, while the flow
     * item carries null in place of a body that MessageCrypto.isEncrypted accepts.
     */
    private fun deliverChatMessage(chatMessage: MqttChatMessage) {
        onMessageReceived?.invoke(chatMessage)
        // An end-to-end encrypted body has no plaintext here.
        _incomingMessages.tryEmit(MqttIncomingMessage(chatMessage.room, chatMessage.senderId,
            chatMessage.body?.takeUnless { com.calvenix.crypto.MessageCrypto.isEncrypted(it) }))
    }

    /**
     * Splits on the last slash, so room names may contain slashes: room/team/a/message gives room
     * team/a and suffix message. room//message gives lastSlash 0, and room/x has none, so both are
     * dropped. Unknown room suffixes match nothing, call events pass on whatever their type, and
     * any calvenix/profile/.../control topic reaches the control handler whatever id it carries.
     */
    private fun routePublish(publish: Mqtt5Publish) {
        try {
            val topic = publish.topic.toString()

            if (topic.startsWith("room/")) {
                // Sentinel topics: room/{name}/message, room/{name}/typing, room/{name}/read or room/{name}/reaction
                val parts = topic.removePrefix("room/")
                val lastSlash = parts.lastIndexOf('/')
                if (lastSlash <= 0) return
                val room = parts.substring(0, lastSlash)
                val suffix = parts.substring(lastSlash + 1)

                when (suffix) {
                    "message" -> handleChatMessage(publish, room)
                    "typing" -> handleTypingEvent(publish, room)
                    "read" -> handleReadReceipt(publish, room)
                    "reaction" -> handleReactionEvent(publish, room)
                }
            } else if (topic.startsWith("call/")) {
                // Sentinel topics: call/{room}/{type}
                val parts = topic.removePrefix("call/")
                val lastSlash = parts.lastIndexOf('/')
                if (lastSlash <= 0) return
                val room = parts.substring(0, lastSlash)
                val eventType = parts.substring(lastSlash + 1)

                handleCallSignal(publish, room, eventType)
            } else if (topic.startsWith("calvenix/profile/") && topic.endsWith("/control")) {
                // Sentinel control topic: calvenix/profile/{id}/control
                handleControlMessage(publish)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parses one JSON object and dispatches on its action string; a missing action reads as empty
     * and matches nothing. Parse errors are printed and dropped. The chat, typing and reaction
     * branches mirror the room-topic handlers, including skipping events whose sender is this
     * profile.
     */
    private fun handleControlMessage(publish: Mqtt5Publish) {
        try {
            // A publish with no payload is ignored here, before any parsing.
            val payloadStr = extractPayloadString(publish) ?: return
            android.util.Log.d("MqttControl", "Control message received: ${payloadStr.take(200)}")
            val json = org.json.JSONObject(payloadStr)
            val action = json.optString("action", "")
            when (action) {
                "invalidate_sessions" -> {
                    // Another session took over: log out unless our own token is the excepted one.
                    val exceptToken = json.optString("except_token", "")
                    val myToken = currentToken
                    // For example, a stored token abc with except_token abc keeps the session,
                    // while except_token xyz triggers the logout. With no stored token, nothing is
                    // invoked.
                    if (myToken != null && myToken != exceptToken) {
                        onSessionInvalidated?.invoke()
                    }
                }
                "remote_wipe" -> {
                    // Remote wipe requested for this device.
                    onRemoteWipeTriggered?.invoke()
                }
                "send_debug_log" -> {
                    // Remote debug log pull.
                    onDebugLogPull?.invoke()
                }
                "app_update" -> {
                    // App update check signal: trigger a version check.
                    onAppUpdateSignal?.invoke()
                }
                "call_ended" -> {
                    // Broker notifies room members that a call ended.
                    val callId = json.optInt("call_id", 0)
                    // Missing fields fall back to call id 0, an empty room and reason ended, and
                    // are passed on unchecked.
                    val room = json.optString("room", "")
                    val reason = json.optString("reason", "ended")
                    onCallEndedReceived?.invoke(callId, room, reason)
                }
                "incoming_call" -> {
                    // Incoming call notification routed through the control topic
                    val callId = json.optInt("call_id", 0)
                    val room = json.optString("room", "")
                    val callerId = json.optInt("caller_id", 0)
                    val callerName = json.optString("caller_name", "Unknown")
                    val callType = json.optString("call_type", "audio")
                    android.util.Log.d("MqttControl", "incoming_call: callId=$callId, room=$room, callerId=$callerId, callerName=$callerName, myId=$currentProfileId")
                    android.util.Log.d("MqttControl", "onIncomingCallReceived callback is ${if (onIncomingCallReceived != null) "SET" else "NULL"}")
                    // Skipped when the caller id equals our profile id or the room is empty. With
                    // no stored profile id, every caller goes through, including id 0 from a
                    // missing field.
                    if ((currentProfileId == null || callerId != currentProfileId) && room.isNotEmpty()) {
                        onIncomingCallReceived?.invoke(callId, room, callerId, callerName, callType)
                        android.util.Log.d("MqttControl", "Callback invoked for incoming_call")
                    } else {
                        android.util.Log.d("MqttControl", "SKIPPED incoming_call: callerId=$callerId == myId=$currentProfileId or room empty")
                    }
                }
                "new_message" -> {
                    // Broker-mediated message delivery via control topic; skip own messages
                    val room = json.optString("room", "")
                    // A missing senderId reads as -1, so the message is delivered unless the
                    // stored profile id is also -1.
                    val senderId = json.optInt("senderId", -1)
                    if (currentProfileId == null || senderId != currentProfileId) {
                        if (room.isNotEmpty()) {
                            android.util.Log.d("MqttControl", "new_message via control: room=$room, senderId=$senderId")
                            // Built from the same keys as in handleChatMessage, so both paths
                            // produce the same MqttChatMessage shape and both go through
                            // deliverChatMessage.
                            val chatMessage = MqttChatMessage(
                                id = json.optLong("id"),
                                messageGuid = json.optString("messageGuid", null),
                                room = room,
                                senderId = senderId,
                                senderUsername = json.optString("senderUsername", null),
                                messageType = json.optString("messageType", "text"),
                                body = json.optString("body", null),
                                replyToId = if (json.has("replyToId") && !json.isNull("replyToId")) json.optLong("replyToId") else null,
                                isEdited = json.optBoolean("isEdited", false),
                                createdAt = json.optString("createdAt", null)
                            )
                            deliverChatMessage(chatMessage)
                        }
                    }
                }
                "read_receipt" -> {
                    // Broker-mediated read receipts: routed via control topic
                    val room = json.optString("room", "")
                    val profileId = json.optInt("profileId", -1)
                    val lastReadMessageId = json.optLong("lastReadMessageId", -1L)
                    // Needs a non-empty room and positive ids. Unlike the chat and typing
                    // branches, a receipt from this profile is not filtered out.
                    if (room.isNotEmpty() && profileId > 0 && lastReadMessageId > 0L) {
                        onReadReceiptReceived?.invoke(room, profileId, lastReadMessageId)
                    }
                }
                "typing" -> {
                    // Broker-mediated typing indicators via control topic; skip own typing indicators
                    val room = json.optString("room", "")
                    val senderId = json.optInt("senderId", -1)
                    if (currentProfileId == null || senderId != currentProfileId) {
                        if (room.isNotEmpty()) {
                            val event = MqttTypingEvent(
                                room = room,
                                senderId = senderId,
                                senderUsername = json.optString("senderUsername", null),
                                isTyping = json.optBoolean("isTyping", false)
                            )
                            onTypingReceived?.invoke(event)
                        }
                    }
                }
                "reaction" -> {
                    // Broker-mediated reactions via control topic; skip own reactions
                    val room = json.optString("room", "")
                    val messageId = json.optLong("messageId", -1L)
                    val profileId = json.optInt("profileId", -1)
                    val emoji = json.optString("emoji", "")
                    // The reaction kind sits under reactionAction because the action key already
                    // names the control command; the room-topic handler reads it from action
                    // instead.
                    val reactionAction = json.optString("reactionAction", "add")
                    if (messageId > 0L && profileId > 0 && emoji.isNotEmpty()) {
                        if (currentProfileId == null || profileId != currentProfileId) {
                            onReactionReceived?.invoke(room, messageId, profileId, emoji, reactionAction)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Subscribes the room's topics one after another, awaiting each acknowledgement before the
     * next. Typing uses QoS 0 and the rest QoS 1. With no client it returns without subscribing or
     * recording anything.
     */
    override suspend fun subscribeToRoom(room: String) {
        withContext(Dispatchers.IO) {
            val currentClient = client ?: return@withContext
            // subscribedRooms is both the duplicate guard and the list replayed after a reconnect.
            // A room is added only after all 19 subscriptions (4 room topics plus 15 call types)
            // complete. If any of them fails, the exception is printed and rethrown, and the next
            // call sends all of them again.
            if (subscribedRooms.contains(room)) return@withContext
            try {
                // Sentinel topic: room/{name}/message — chat messages
                currentClient.subscribeWith()
                    .topicFilter("room/$room/message")
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .send()
                    .await()
                // Sentinel topic: room/{name}/typing — typing indicators
                currentClient.subscribeWith()
                    .topicFilter("room/$room/typing")
                    .qos(MqttQos.AT_MOST_ONCE)
                    .send()
                    .await()
                // Sentinel topic: room/{name}/read — read receipts
                currentClient.subscribeWith()
                    .topicFilter("room/$room/read")
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .send()
                    .await()
                // Call signal topics: call/{room}/{type}
                val callTopics = listOf(
                    "offer", "answer", "ice", "end", "reject", "busy", "ping", "pong",
                    "invite", "ringing", "accept", "decline", "cancel", "cancel_ack", "timeout"
                )
                // This list must match the call filters in unsubscribeFromRoom(). Otherwise a left
                // room keeps receiving call signals, or the unsubscribe names topics that were
                // never joined.
                for (ct in callTopics) {
                    currentClient.subscribeWith()
                        .topicFilter("call/$room/$ct")
                        .qos(MqttQos.AT_LEAST_ONCE)
                        .send()
                        .await()
                }
                // Reaction topic: room/{name}/reaction — real-time emoji reactions
                currentClient.subscribeWith()
                    .topicFilter("room/$room/reaction")
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .send()
                    .await()
                subscribedRooms.add(room)
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
        }
    }

    /**
     * Sends one UNSUBSCRIBE carrying every filter that subscribeToRoom() adds, and removes the
     * room from subscribedRooms only after it completes. A failure is printed and swallowed, so
     * the room stays in the replay list and is subscribed again on the next CONNECTED event.
     */
    override suspend fun unsubscribeFromRoom(room: String) {
        withContext(Dispatchers.IO) {
            val currentClient = client ?: return@withContext
            try {
                currentClient.unsubscribeWith()
                    .addTopicFilter("room/$room/message")
                    .addTopicFilter("room/$room/typing")
                    .addTopicFilter("room/$room/read")
                    .addTopicFilter("call/$room/offer")
                    .addTopicFilter("call/$room/answer")
                    .addTopicFilter("call/$room/ice")
                    .addTopicFilter("call/$room/end")
                    .addTopicFilter("call/$room/reject")
                    .addTopicFilter("call/$room/busy")
                    .addTopicFilter("call/$room/ping")
                    .addTopicFilter("call/$room/pong")
                    .addTopicFilter("call/$room/invite")
                    .addTopicFilter("call/$room/ringing")
                    .addTopicFilter("call/$room/accept")
                    .addTopicFilter("call/$room/decline")
                    .addTopicFilter("call/$room/cancel")
                    .addTopicFilter("call/$room/cancel_ack")
                    .addTopicFilter("call/$room/timeout")
                    .addTopicFilter("room/$room/reaction")
                    .send()
                    .await()
                subscribedRooms.remove(room)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Own messages are dropped by senderId before anything is built, and a message without
     * senderId reads as -1 and passes. Parse errors are printed and the message is lost.
     */
    private fun handleChatMessage(publish: Mqtt5Publish, room: String) {
        try {
            val payloadStr = extractPayloadString(publish) ?: return
            val json = org.json.JSONObject(payloadStr)

            val senderId = json.optInt("senderId", -1)
            // Skip own messages
            if (currentProfileId != null && senderId == currentProfileId) {
                return
            }
            // replyToId is null both when the key is missing and when it holds JSON null; optLong
            // alone would turn either into 0.
            val chatMessage = MqttChatMessage(
                id = json.optLong("id"),
                messageGuid = json.optString("messageGuid", null),
                room = room,
                senderId = senderId,
                senderUsername = json.optString("senderUsername", null),
                messageType = json.optString("messageType", "text"),
                body = json.optString("body", null),
                replyToId = if (json.has("replyToId") && !json.isNull("replyToId")) json.optLong("replyToId") else null,
                isEdited = json.optBoolean("isEdited", false),
                createdAt = json.optString("createdAt", null)
            )
            deliverChatMessage(chatMessage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same own-sender filter as chat messages. A missing isTyping reads as false, so such
     * a payload acts as stop-typing.
     */
    private fun handleTypingEvent(publish: Mqtt5Publish, room: String) {
        try {
            val payloadStr = extractPayloadString(publish) ?: return
            val json = org.json.JSONObject(payloadStr)
            val senderId = json.optInt("senderId", -1)
            // Skip own typing events
            if (currentProfileId != null && senderId == currentProfileId) {
                return
            }
            val event = MqttTypingEvent(
                room = room,
                senderId = senderId,
                senderUsername = json.optString("senderUsername", null),
                isTyping = json.optBoolean("isTyping", false)
            )
            onTypingReceived?.invoke(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drops receipts without a positive profileId and lastReadMessageId, for example a payload
     * missing either key, which reads as -1.
     */
    private fun handleReadReceipt(publish: Mqtt5Publish, room: String) {
        try {
            val payloadStr = extractPayloadString(publish) ?: return
            val json = org.json.JSONObject(payloadStr)
            val profileId = json.optInt("profileId", -1)
            val lastReadMessageId = json.optLong("lastReadMessageId", -1L)
            if (profileId > 0 && lastReadMessageId > 0L) {
                onReadReceiptReceived?.invoke(room, profileId, lastReadMessageId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the whole parsed object on without checking any field; the event type is the last
     * topic level.
     */
    private fun handleCallSignal(publish: Mqtt5Publish, room: String, eventType: String) {
        try {
            val payloadStr = extractPayloadString(publish) ?: return
            val json = org.json.JSONObject(payloadStr)
            onCallSignalReceived?.invoke(room, eventType, json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Applies the same checks as the control-topic reaction branch, but reads the kind from
     * action, defaulting to add. Own reactions and entries lacking a positive messageId, profileId
     * or a non-empty emoji are dropped.
     */
    private fun handleReactionEvent(publish: Mqtt5Publish, room: String) {
        try {
            val payloadStr = extractPayloadString(publish) ?: return
            val json = org.json.JSONObject(payloadStr)
            val messageId = json.optLong("messageId", -1L)
            val profileId = json.optInt("profileId", -1)
            val emoji = json.optString("emoji", "")
            val action = json.optString("action", "add")
            if (messageId > 0L && profileId > 0 && emoji.isNotEmpty()) {
                // Skip own reactions
                if (currentProfileId == null || profileId != currentProfileId) {
                    onReactionReceived?.invoke(room, messageId, profileId, emoji, action)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing before connect() has stored a profile id. The payload carries only senderId and
     * isTyping, the keys handleTypingEvent() reads. If this client is subscribed to the room, its
     * own echo comes back and is dropped by senderId. Publish errors are swallowed.
     */
    @Throws(JSONException::class)
    override suspend fun sendTypingIndicator(room: String, isTyping: Boolean) {
        val myProfileId = currentProfileId ?: return
        val payload = org.json.JSONObject().apply {
            put("senderId", myProfileId)
            put("isTyping", isTyping)
        }
        try {
            // Sentinel topic: room/{name}/typing
            publish("room/$room/typing", payload.toString().toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
            // Silent fail for typing indicators
        }
    }

    /**
     * Suspends until the library reports the QoS 1 publish complete. It throws when initialize()
     * has not run and lets send failures reach the caller.
     */
    override suspend fun publish(topic: String, payload: ByteArray) {
        withContext(Dispatchers.IO) {
            val currentClient = client ?: throw IllegalStateException("Client not initialized")
            currentClient.publishWith()
                .topic(topic)
                .qos(MqttQos.AT_LEAST_ONCE)
                .payload(payload)
                .send()
                .await()
        }
    }

    /**
     * Cancelling scope first stops the reconcile loop and any pending resubscription before the
     * client is dropped; the fresh scope lets a later initialize() launch again. The library
     * disconnect is not awaited. The username and all callbacks are kept, and clearing the room
     * list means the next connection starts with no rooms.
     */
    override fun disconnect() {
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        client?.disconnect()
        client = null
        currentToken = null
        currentProfileId = null
        subscribedRooms.clear()
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * Snapshots the rooms and empties the set first, so subscribeToRoom()'s duplicate guard does
     * not skip them. A room whose replay throws is not put back and is left out of later replays.
     * Runs on scope, so disconnect() cancels a replay in progress.
     */
    private fun resubscribeAllRooms() {
        val rooms = subscribedRooms.toSet()
        subscribedRooms.clear()
        scope.launch {
            for (room in rooms) {
                try {
                    subscribeToRoom(room)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Copies the remaining bytes through a read-only view, leaving the payload buffer's own
     * position as it was. An absent payload yields null, which each handler treats as nothing to
     * do.
     */
    private fun extractPayloadString(publish: Mqtt5Publish): String? {
        return publish.payload.orElse(null)?.let { byteBuffer ->
            val bytes = ByteArray(byteBuffer.remaining())
            byteBuffer.asReadOnlyBuffer().get(bytes)
            String(bytes, Charsets.UTF_8)
        }
    }

    companion object {
        /**
         * One instance for the process, so every caller of shared sees a single connection state
         * and a single set of callbacks.
         */
        val shared: AndroidMqttClient = AndroidMqttClient()

        /**
         * Separate from the instance scope, so disconnect() does not cancel retry jobs already
         * running.
         */
        private val retryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Maps each deferrableId to its current job; the job removes its own entry when it
         * finishes.
         */
        private val retryJobs = ConcurrentHashMap<String, Job>()

        /**
         * Runs [block] on the IO dispatcher, once per [deferrableId] at a time. When it fails, the
         * reconnect worker ([workerKey]) takes over as the backstop.
         */
        fun launchRetryIO(
            mqtt: AndroidMqttClient,
            deferrableId: String,
            workerKey: String,
            appContext: Context,
            tag: String,
            logPrefix: String,
            networkContext: String,
            block: suspend () -> Unit
        ): Job? {
            // A cheap early exit while a job for the id is active; the putIfAbsent below is what
            // settles a race between two callers.
            if (retryJobs[deferrableId]?.isActive == true) return null
            // Created lazily, so a job that loses the putIfAbsent race is cancelled before its
            // body runs. Its finally never executes and cannot remove the winner's entry.
            val job = retryScope.launch(start = CoroutineStart.LAZY) {
                android.util.Log.d(tag, "$logPrefix: retry $deferrableId after $networkContext, state=${mqtt.connectionState.value}")
                try {
                    block()
                } catch (e: Exception) {
                    android.util.Log.w(tag, "$logPrefix: retry failed (${e.message}), $workerKey takes over")
                    // An exception thrown by block is not rethrown; it hands recovery to
                    // MqttReconnectWorker through schedule(appContext).
                    MqttReconnectWorker.schedule(appContext)
                } finally {
                    retryJobs.remove(deferrableId)
                }
            }
            if (retryJobs.putIfAbsent(deferrableId, job) != null) {
                job.cancel()
                return null
            }
            // Starts only after its entry is in the map, so the finally always removes the job's
            // own entry.
            job.start()
            return job
        }
    }
}
