package com.calvenix.app.ui.call

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvenix.app.network.WebRtcManager
import com.calvenix.app.service.ActiveCall
import com.calvenix.app.service.CallFlowLogger
import com.calvenix.app.service.CalvenixConnectionService
import com.calvenix.app.service.MissedCallStore
import com.calvenix.app.service.MqttEvent
import com.calvenix.app.service.MqttEventBus
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.network.ConnectionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * The 1:1 call engine: signalling over MQTT (call/<room>/<type>), media through [WebRtcManager].
 *
 * Caller: ping → pong → invite → ringing → accept → offer → answer/ice → ACTIVE.
 * Callee: accept → offer → answer/ice → ACTIVE.
 */
class CallViewModel : ViewModel() {

    internal val _uiState = MutableStateFlow(CallUiState())
    val uiState: StateFlow<CallUiState> = _uiState.asStateFlow()

    internal var appContext: Context? = null
    internal var myProfileId: Int = 0
    internal var token: String? = null
    internal val apiClient = CalvenixApiClient()
    internal val mqttClient: AndroidMqttClient get() = AndroidMqttClient.shared

    internal var waitingOfferTimeoutJob: Job? = null
    internal var safetyWatchdogJob: Job? = null
    private var eventsJob: Job? = null
    private var pingJob: Job? = null
    private var durationJob: Job? = null
    private var cancelAckJob: Job? = null

    private var webRtc: WebRtcManager? = null
    /** Remote ICE candidates that arrive before the remote description is applied. */
    private val pendingIce = mutableListOf<IceCandidate>()
    private var remoteSdpApplied = false
    private var callNotifShown = false

    init {
        viewModelScope.launch { _uiState.collect(CallStateCollector(Ref.ObjectRef<CallState>().apply { element = CallState.IDLE }, this@CallViewModel)) }
    }

    /** Context, credentials and a fresh state for a new call in [room]. */
    private fun prepare(context: Context, room: String, token: String, profileId: Int, initial: CallUiState) {
        cleanup()
        appContext = context.applicationContext
        this.token = token.ifEmpty { null }
        myProfileId = profileId
        remoteSdpApplied = false
        pendingIce.clear()
        _uiState.value = initial.copy(room = room)
        eventsJob = viewModelScope.launch { collectCallEvents(room) }
    }

    /** True while a call in [room] has not ended. */
    fun isBusyWith(room: String): Boolean {
        val s = _uiState.value
        return s.room == room && s.state != CallState.IDLE && s.state != CallState.ENDED
    }

    // ── Outgoing ─────────────────────────────────────────────────

    fun startCall(context: Context, room: String, contactName: String, isVideo: Boolean, token: String, profileId: Int) {
        // The caller names the call; the invite carries this id to the callee and the REST updates use it.
        val callId = Random.nextInt(1, Int.MAX_VALUE)
        prepare(context, room, token, profileId,
            CallUiState(state = CallState.CHECKING, isVideoCall = isVideo, callId = callId, calleeName = contactName))
        CallFlowLogger.log("CallVM", "startCall", "ENTER", "room" to room, "callId" to callId, "video" to isVideo)
        pingJob = viewModelScope.launch {
            if (!ensureMqttConnected()) {
                addDebugStep("✗ Can't reach the server — call aborted")
                endWith("no_server")
                return@launch
            }
            try { mqttClient.subscribeToRoom(room) } catch (_: Exception) {}
            val payload = JSONObject().apply {
                put("senderId", myProfileId)
                put("callType", if (isVideo) "video" else "audio")
            }
            publishCallSignal(room, "ping", payload)
            pingUntilPong(room, payload)
        }
    }

    internal fun proceedToInvite() {
        val s = _uiState.value
        if (s.state != CallState.CHECKING) return
        _uiState.value = s.copy(state = CallState.INVITING)
        addDebugStep("Inviting…")
        viewModelScope.launch {
            publishCallSignal(s.room, "invite", JSONObject().apply {
                put("senderId", myProfileId)
                put("callId", s.callId ?: 0)
                put("callType", if (s.isVideoCall) "video" else "audio")
            })
        }
    }

    /** Caller hangs up before the callee answered. */
    fun cancelCall() {
        val s = _uiState.value
        if (s.state == CallState.CANCELLING || s.state == CallState.ENDED) return
        _uiState.value = s.copy(state = CallState.CANCELLING)
        pingJob?.cancel()
        viewModelScope.launch {
            publishCallSignal(s.room, "cancel", JSONObject().apply {
                put("senderId", myProfileId)
                put("callId", s.callId ?: 0)
            })
        }
        viewModelScope.launch { cancelCallRequest(s) }
        // The callee's cancel_ack ends the call at once; without one it ends after 3 s.
        cancelAckJob = viewModelScope.launch {
            delay(3_000)
            if (_uiState.value.state == CallState.CANCELLING) endWith("cancelled")
        }
    }

    // ── Incoming ─────────────────────────────────────────────────

    /** An incoming call that rings in the call screen until [acceptCall] or [rejectIncomingCall]. */
    fun receiveIncoming(context: Context, room: String, callId: Int, callerName: String, isVideo: Boolean, token: String, profileId: Int) {
        prepare(context, room, token, profileId,
            CallUiState(state = CallState.INCOMING_RINGING, isVideoCall = isVideo, callId = callId, callerName = callerName))
        viewModelScope.launch { try { mqttClient.subscribeToRoom(room) } catch (_: Exception) {} }
    }

    /** Answers an incoming call: publish accept, then wait for the caller's offer (or use [sdpOffer]). */
    fun acceptCall(context: Context, room: String, callId: Int, callerName: String, isVideo: Boolean, sdpOffer: String?, token: String, profileId: Int) {
        val wasRinging = _uiState.value.state == CallState.INCOMING_RINGING && _uiState.value.room == room
        if (!wasRinging) {
            prepare(context, room, token, profileId,
                CallUiState(isVideoCall = isVideo, callId = callId, callerName = callerName))
        }
        _uiState.value = _uiState.value.copy(state = CallState.WAITING_OFFER)
        CalvenixConnectionService.markAnswered(callId)
        CallFlowLogger.log("CallVM", "acceptCall", "ENTER", "room" to room, "callId" to callId, "hasOffer" to (sdpOffer != null))
        waitingOfferTimeoutJob = viewModelScope.launch {
            delay(30_000)
            if (_uiState.value.state == CallState.WAITING_OFFER) {
                addDebugStep("✗ No offer from the caller")
                hangUp("failed")
            }
        }
        viewModelScope.launch {
            // A call that rang here is already subscribed; otherwise runAcceptCall lets the new
            // subscription settle before publishing.
            if (!wasRinging) runCatching { mqttClient.subscribeToRoom(room) }
            runAcceptCall(viewModelScope, wasRinging, room, callId)
            if (sdpOffer != null && _uiState.value.state == CallState.WAITING_OFFER) onOffer(sdpOffer)
        }
    }

    /** Files the call that rang here as missed; the same call id recorded elsewhere is replaced. */
    private fun recordMissed(reason: String, callerId: Int) {
        val s = _uiState.value
        val ctx = appContext ?: return
        MissedCallStore.record(ctx, myProfileId, s.callId ?: 0, s.room, callerId, reason, s.isVideoCall)
        CalvenixConnectionService.stopRinging(ctx)
    }

    /** Declines the ringing call from the call screen. */
    fun rejectIncomingCall() {
        val s = _uiState.value
        recordMissed(MissedCallStore.Reason.DECLINED, 0)
        viewModelScope.launch {
            publishCallSignal(s.room, "decline", JSONObject().apply {
                put("senderId", myProfileId)
                put("callId", s.callId ?: 0)
                put("reason", "declined")
            })
            rejectIncomingCallRequest(s)
        }
        endWith("declined")
    }

    // ── Hang up ──────────────────────────────────────────────────

    fun endCall() {
        val s = _uiState.value
        when (s.state) {
            CallState.IDLE, CallState.ENDED -> return
            CallState.CHECKING, CallState.INVITING, CallState.RINGING_REMOTE -> return cancelCall()
            CallState.INCOMING_RINGING -> return rejectIncomingCall()
            else -> hangUp("ended")
        }
    }

    /** Tells the other side and the server that the call is over, then ends it with [reason]. */
    private fun hangUp(reason: String) {
        val s = _uiState.value
        viewModelScope.launch {
            publishCallSignal(s.room, "end", JSONObject().apply {
                put("senderId", myProfileId)
                put("callId", s.callId ?: 0)
            })
        }
        viewModelScope.launch { endCallRequest(s) }
        endWith(reason)
    }

    private fun endWith(reason: String) {
        CallFlowLogger.log("CallVM", "end", "ENDED", "reason" to reason)
        _uiState.value = _uiState.value.copy(state = CallState.ENDED, endReason = reason)
        cleanup()
    }

    /** Stops every job and the media of the current call; the state stays as it is. */
    internal fun cleanup() {
        waitingOfferTimeoutJob?.cancel()
        pingJob?.cancel()
        durationJob?.cancel()
        cancelAckJob?.cancel()
        eventsJob?.cancel()
        try { webRtc?.dispose() } catch (t: Throwable) {
            CallFlowLogger.log("CallVM", "cleanup", "WebRTC dispose failed: ${t.message}")
        }
        webRtc = null
        pendingIce.clear()
        remoteSdpApplied = false
    }

    // ── Media controls ───────────────────────────────────────────

    fun toggleMic() { webRtc?.let { _uiState.value = _uiState.value.copy(isMicMuted = it.toggleMicrophone()) } }
    fun toggleCamera() { webRtc?.let { _uiState.value = _uiState.value.copy(isCameraEnabled = it.toggleCamera()) } }
    fun toggleSpeaker() { webRtc?.let { _uiState.value = _uiState.value.copy(isSpeakerOn = it.toggleSpeaker()) } }
    fun switchCamera() { webRtc?.switchCamera() }

    /** The renderers' EGL context, once the media engine runs. */
    val eglContext get() = webRtc?.eglContext

    // ── Event handlers (CallEventCollector) ──────────────────────

    internal fun handleCallSignal(eventType: String, payload: JSONObject) {
        if (payload.optInt("senderId", 0) == myProfileId) return
        val s = _uiState.value
        when (eventType) {
            "offer" -> if (s.state == CallState.WAITING_OFFER) onOffer(payload.optString("sdp"))
            "answer" -> if (s.state == CallState.CONNECTING) {
                addDebugStep("Answer received")
                webRtc?.handleAnswer(SessionDescription(SessionDescription.Type.ANSWER, payload.optString("sdp")))
                remoteSdpApplied = true
                flushIce()
            }
            "ice" -> {
                val c = IceCandidate(payload.optString("sdpMid"), payload.optInt("sdpMLineIndex"), payload.optString("candidate"))
                if (remoteSdpApplied) webRtc?.addIceCandidate(c) else pendingIce.add(c)
            }
            "end" -> if (s.state != CallState.IDLE && s.state != CallState.ENDED) endWith("remote_ended")
            "busy" -> if (s.state != CallState.ENDED) endWith("busy")
            "reject" -> if (s.state != CallState.ENDED) endWith("declined")
        }
    }

    internal fun handlePong(e: MqttEvent.CallPong) {
        if (_uiState.value.state != CallState.CHECKING) return
        addDebugStep("Pong: ${e.status}")
        if (e.status == "busy") endWith("busy") else proceedToInvite()
    }

    internal fun handleRingingAck(e: MqttEvent.CallRingingAck) {
        val s = _uiState.value
        if (s.state == CallState.INVITING || s.state == CallState.CHECKING) {
            addDebugStep("Ringing…")
            _uiState.value = s.copy(state = CallState.RINGING_REMOTE)
        }
    }

    internal fun handleAccept(e: MqttEvent.CallAccepted) {
        val s = _uiState.value
        if (s.state != CallState.INVITING && s.state != CallState.RINGING_REMOTE && s.state != CallState.CHECKING) return
        addDebugStep("Accepted — connecting")
        _uiState.value = s.copy(state = CallState.CONNECTING)
        startMedia { it.startCall(s.isVideoCall) }
    }

    internal fun handleDecline(e: MqttEvent.CallDeclined) {
        val st = _uiState.value.state
        if (st == CallState.ENDED || st == CallState.IDLE) return
        endWith(if (e.reason == "busy") "busy" else "declined")
    }

    internal fun handleCancel(e: MqttEvent.CallCancel) {
        val st = _uiState.value.state
        if (st == CallState.INCOMING_RINGING) recordMissed(MissedCallStore.Reason.CANCELLED, e.senderId)
        if (st == CallState.INCOMING_RINGING || st == CallState.WAITING_OFFER) endWith("cancelled")
    }

    internal fun handleCancelAck(e: MqttEvent.CallCancelAck) {
        if (_uiState.value.state == CallState.CANCELLING) endWith("cancelled")
    }

    internal fun handleTimeout(e: MqttEvent.CallTimeout) {
        val st = _uiState.value.state
        if (st == CallState.INCOMING_RINGING) recordMissed(MissedCallStore.Reason.NO_ANSWER, 0)
        if (st != CallState.ACTIVE && st != CallState.ENDED && st != CallState.IDLE) endWith("no_answer")
    }

    // ── Media ────────────────────────────────────────────────────

    private fun onOffer(sdp: String) {
        waitingOfferTimeoutJob?.cancel()
        addDebugStep("Offer received — answering")
        _uiState.value = _uiState.value.copy(state = CallState.CONNECTING)
        startMedia {
            it.acceptCall(SessionDescription(SessionDescription.Type.OFFER, sdp), _uiState.value.isVideoCall)
            remoteSdpApplied = true
            flushIce()
        }
    }

    private fun flushIce() {
        val list = pendingIce.toList()
        pendingIce.clear()
        list.forEach { webRtc?.addIceCandidate(it) }
    }

    /** Creates the WebRTC engine for this call and runs [block]; an engine failure ends the call. */
    private fun startMedia(block: (WebRtcManager) -> Unit) {
        val ctx = appContext ?: return endWith("failed")
        try {
            val rtc = webRtc ?: WebRtcManager(ctx).also { webRtc = it }
            rtc.listener = rtcListener
            block(rtc)
            _uiState.value = _uiState.value.copy(localVideoTrack = rtc.localVideoTrack, isSpeakerOn = _uiState.value.isVideoCall)
        } catch (t: Throwable) {
            CallFlowLogger.log("CallVM", "startMedia", "WebRTC FAILED: ${t.javaClass.simpleName}: ${t.message}")
            addDebugStep("✗ Media engine failed")
            hangUp("failed")
        }
    }

    private val rtcListener = object : WebRtcManager.Listener {
        override fun onIceCandidateGenerated(candidate: IceCandidate) {
            val s = _uiState.value
            viewModelScope.launch {
                publishCallSignal(s.room, "ice", JSONObject().apply {
                    put("senderId", myProfileId)
                    put("callId", s.callId ?: 0)
                    put("candidate", candidate.sdp)
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                })
            }
        }

        override fun onLocalSdpCreated(sdp: SessionDescription) {
            val s = _uiState.value
            val type = if (sdp.type == SessionDescription.Type.OFFER) "offer" else "answer"
            viewModelScope.launch {
                publishCallSignal(s.room, type, JSONObject().apply {
                    put("senderId", myProfileId)
                    put("callId", s.callId ?: 0)
                    put("callType", if (s.isVideoCall) "video" else "audio")
                    put("sdp", sdp.description)
                })
            }
        }

        override fun onRemoteVideoTrackReceived(track: VideoTrack) {
            _uiState.value = _uiState.value.copy(remoteVideoTrack = track)
        }

        override fun onConnectionStateChanged(state: PeerConnection.IceConnectionState) {
            if (state == PeerConnection.IceConnectionState.FAILED) viewModelScope.launch { addDebugStep("✗ Connection failed"); hangUp("failed") }
        }

        override fun onCallConnected() {
            viewModelScope.launch {
                val s = _uiState.value
                if (s.state != CallState.CONNECTING) return@launch
                _uiState.value = s.copy(state = CallState.ACTIVE)
                addDebugStep("Connected")
                durationJob = viewModelScope.launch {
                    while (true) {
                        delay(1_000)
                        _uiState.value = _uiState.value.copy(durationSeconds = _uiState.value.durationSeconds + 1)
                    }
                }
            }
        }

        override fun onCallDisconnected() {
            CallFlowLogger.log("CallVM", "webrtc", "ICE disconnected")
        }

        override fun onError(message: String) {
            viewModelScope.launch { addDebugStep("✗ $message"); hangUp("failed") }
        }
    }

    // ── Helpers used by the flow pieces ──────────────────────────

    internal suspend fun ensureMqttConnected(): Boolean {
        if (mqttClient.connectionState.value == ConnectionState.CONNECTED) return true
        addDebugStep("MQTT not connected, reconnecting...")
        runCatching { mqttClient.reconnect() }
        return withTimeoutOrNull(5_000) {
            mqttClient.connectionState.first { it == ConnectionState.CONNECTED }
        } != null
    }

    internal fun addDebugStep(step: String) {
        CallFlowLogger.log("CallVM", "step", step)
        val s = _uiState.value
        _uiState.value = s.copy(debugSteps = (s.debugSteps + step).takeLast(30))
    }

    internal suspend fun publishCallSignal(room: String, eventType: String, payload: JSONObject) =
        publishCallSignalWithRetry(room, eventType, payload)

    /** Registers the live call (ongoing-call notification with "End call") once per call. */
    internal fun ensureCallNotif(ctx: Context) {
        if (callNotifShown) return
        callNotifShown = true
        val s = _uiState.value
        ActiveCall.begin(ActiveCall.Info(s.room, s.calleeName.ifEmpty { s.callerName }, s.isVideoCall, s.callId)) { endCall() }
        try { CalvenixConnectionService.showCallOngoing(ctx) } catch (e: Exception) {
            CallFlowLogger.log("CallVM", "callNotif", "show failed: ${e.message}")
        }
    }

    internal fun teardownCallNotif(ctx: Context) {
        if (!callNotifShown) return
        callNotifShown = false
        try { CalvenixConnectionService.hideCallOngoing(ctx) } catch (_: Exception) {}
    }

    internal fun classifyEnd(ctx: Context, endReason: String): CallEndKind = when (endReason) {
        "busy", "declined" -> CallEndKind.BUSY
        "failed", "no_server", "no_answer" -> CallEndKind.FAIL
        else -> CallEndKind.NORMAL
    }

    override fun onCleared() {
        cleanup()
        super.onCleared()
    }
}


private suspend fun CallViewModel.collectCallEvents(room: String) {
    // Suspends for as long as the flow emits. One collector routes every event for this room.
    MqttEventBus.events.collect(CallEventCollector(room, this))
}


/**
 * Sends ping, waits for pong. If no pong after reping attempts,
 * proceeds to send invite anyway (callee might be woken by FCM).
 */
private suspend fun CallViewModel.pingUntilPong(room: String, payload: JSONObject) {
    var pingElapsed = 0
    val maxPingWait = 5000L
    val rePingInterval = 2500L
    // Wait for pong or timeout
    while (pingElapsed < maxPingWait && _uiState.value.state == CallState.CHECKING) {
        // Each pass waits 2500 ms, then re-pings if the state is still CHECKING. With a 5000 ms
        // limit there are at most two passes, re-pinging at 2500 and 5000 ms. The loop stops early
        // once the state leaves CHECKING.
        delay(rePingInterval)
        pingElapsed += rePingInterval.toInt()

        // Re-ping if no response yet
        if (_uiState.value.state == CallState.CHECKING) {
            CallFlowLogger.log("CallVM", "startCall", "Re-ping (no pong yet)", "elapsedMs" to pingElapsed)
            publishCallSignal(room, "ping", payload)
        }
    }

    // If still CHECKING after timeout, proceed to invite anyway
    if (_uiState.value.state == CallState.CHECKING) {
        CallFlowLogger.log("CallVM", "startCall",
            "No pong after ${pingElapsed}ms — sending invite anyway (callee was FCM-woken)")
        // The invite goes out only if the state is still CHECKING after the wait.
        proceedToInvite()
    }
}


/**
 * Publishes a call signal with one retry + reconnect on failure.
 */
private suspend fun CallViewModel.publishCallSignalWithRetry(room: String, eventType: String, payload: JSONObject) {
    val topic = "call/$room/$eventType"
    // At most two attempts. Success returns from the whole function, so the second attempt runs
    // only after the first throws.
    repeat(2) { attempt ->
        try {
            CallFlowLogger.log("CallVM", "publishCallSignal", "PUBLISHING (attempt ${attempt + 1})",
                "topic" to topic, "mqttState" to mqttClient.connectionState.value.name)

            if (attempt == 0) {
                addDebugStep("MQTT publish: $topic")
            }

            mqttClient.publish(topic, payload.toString().toByteArray())
            CallFlowLogger.log("CallVM", "publishCallSignal", "PUBLISHED OK", "topic" to topic)
            return
        } catch (e: Exception) {
            CallFlowLogger.log("CallVM", "publishCallSignal", "PUBLISH FAILED (attempt ${attempt + 1}): ${e.message}",
                "topic" to topic)

            if (attempt == 0) {
                // Retry after ensuring reconnected
                addDebugStep("MQTT publish failed, reconnecting...")
                // Reconnect and resubscribe before the retry. A failed resubscribe is swallowed so
                // the second publish is still tried.
                ensureMqttConnected()
                try { mqttClient.subscribeToRoom(room) } catch (_: Exception) {}
            } else {
                // A second failure is logged but not rethrown, so the caller returns normally
                // without knowing the signal was lost.
                addDebugStep("MQTT publish error: ${e.message}")
                e.printStackTrace()
            }
        }
    }
}
