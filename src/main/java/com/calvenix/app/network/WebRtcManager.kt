/*
 * Wraps the WebRTC library for a one-to-one audio or video call and reports what happens through a
 * Listener. The factory and EGL context are built once by initialize(), which startCall and
 * acceptCall call lazily. Each call then gets a fresh PeerConnection, a local audio track and, for
 * video calls, a camera track, before the offer/answer exchange runs. The caller uses startCall
 * then handleAnswer, and the callee uses acceptCall; addIceCandidate only works while a
 * PeerConnection exists. endCall tears down per-call objects and restores the AudioManager, and
 * dispose additionally releases the factory and EGL context so the next call starts from scratch.
 */
package com.calvenix.app.network

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.calvenix.app.service.CallFlowLogger
import java.util.UUID
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Most fields are nullable because they exist only between initialize/startCall/acceptCall and
 * endCall/dispose; the shared eglBase feeds the codec factories and the camera's
 * SurfaceTextureHelper.
 */
class WebRtcManager(private val context: Context) {

    /**
     * Every callback fires from an SdpObserver or the PeerConnection.Observer built in this class,
     * so it arrives asynchronously after the method that started the work has already returned.
     */
    interface Listener {
        fun onIceCandidateGenerated(candidate: IceCandidate)
        fun onLocalSdpCreated(sdp: SessionDescription)
        fun onRemoteVideoTrackReceived(track: VideoTrack)
        fun onConnectionStateChanged(state: PeerConnection.IceConnectionState)
        /**
         * onCallConnected fires on every CONNECTED transition, and onCallDisconnected fires on
         * both DISCONNECTED and FAILED, so one call can produce several of each.
         */
        fun onCallConnected()
        fun onCallDisconnected()
        fun onError(message: String)
    }

    /**
     * While this is null, every event is dropped, including errors.
     */
    var listener: Listener? = null

    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var eglBase: EglBase? = null

    /**
     * Readable so a UI can attach a renderer; it stays null for audio calls and when video setup
     * bails out for lack of permission or camera.
     */
    var localVideoTrack: VideoTrack? = null
        private set
    private var localAudioTrack: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var localVideoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Guards initialize(); only dispose() resets it, so endCall() keeps the factory for the next
     * call.
     */
    private var isInitialized = false
    /**
     * Muted, speaker and camera flags are reset by endCall(); the front-camera flag is not.
     */
    private var isMicMuted = false
    private var isCameraEnabled = true
    /**
     * Mirrored into AudioManager.isSpeakerphoneOn by toggleSpeaker, setupCallAudio and
     * addLocalVideoTrack, and read by addLocalAudioTrack to pick the initial route.
     */
    private var isSpeakerOn = false
    private var isUsingFrontCamera = true

    /**
     * Only STUN entries, with no TURN relay. The list is read when createPeerConnection runs, so a
     * replacement applies to the next connection and not to one already open.
     */
    private var iceServers: List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer()
    )

    /** Replaces the default STUN servers; an empty list is ignored. */
    fun setIceServers(servers: List<PeerConnection.IceServer>) {
        // A connection already created keeps the servers it was built with.
        if (servers.isNotEmpty()) {
            iceServers = servers
            Log.d("WebRtcManager", "ICE servers updated: ${servers.size} entries")
        }
    }

    /**
     * Null before initialize() and after dispose(); renderers that share this context can draw
     * frames produced by the hardware-accelerated decoder.
     */
    val eglContext: EglBase.Context?
        get() = eglBase?.eglBaseContext

    // ── Initialization ──────────────────────────────────────────

    fun initialize() {
        // Repeat calls are no-ops, which lets startCall and acceptCall call this unconditionally.
        if (isInitialized) return

        // Created first because both codec factories and, later, the SurfaceTextureHelper need its
        // context; the eglBase!! dereferences rely on this order.
        eglBase = EglBase.create()

        val options = PeerConnectionFactory.InitializationOptions
            .builder(context)
            .setFieldTrials("")
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        // The global PeerConnectionFactory.initialize must run before any factory is built.
        PeerConnectionFactory.initialize(options)

        // Requests the device's hardware echo canceller and noise suppressor for the microphone
        // path.
        val audioModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        // In DefaultVideoEncoderFactory the two booleans turn on the Intel VP8 encoder and H.264
        // High Profile. Both codec factories take the EGL context so hardware codecs can work on
        // textures.
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
            )
            .setVideoDecoderFactory(
                DefaultVideoDecoderFactory(eglBase!!.eglBaseContext)
            )
            .createPeerConnectionFactory()

        // Set only once the factory exists, so an exception above leaves initialize() to run again
        // next time.
        isInitialized = true
    }

    // ── Call Flow ───────────────────────────────────────────────

    fun startCall(isVideoCall: Boolean) {
        // Caller side: builds the connection and local tracks, then creates an offer.
        // onLocalSdpCreated is reported only after setLocalDescription succeeds, so the SDP handed
        // out is already applied locally.
        CallFlowLogger.log("WebRTC", "startCall", "ENTER",
            "isVideo" to isVideoCall,
            "isInitialized" to isInitialized,
            "peerConnection" to (peerConnection != null).toString()
        )
        if (!isInitialized) initialize()
        // Tracks are added after the PeerConnection exists and before createOffer, so the offer
        // describes them.
        createPeerConnection()
        CallFlowLogger.log("WebRTC", "startCall", "PeerConnection created",
            "pc" to (peerConnection != null).toString()
        )
        addLocalAudioTrack()
        CallFlowLogger.log("WebRTC", "startCall", "Audio track added")

        if (isVideoCall) {
            addLocalVideoTrack()
        }

        // Remote audio is always requested, and remote video only for video calls.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideoCall) "true" else "false"))
        }

        CallFlowLogger.log("WebRTC", "startCall", "Creating SDP offer...")
        // If the factory or connection is null, the ?. call skips the whole offer and no error
        // reaches the listener.
        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                CallFlowLogger.log("WebRTC", "createOffer", "SDP OFFER CREATED OK",
                    "type" to sdp.type.name,
                    "sdpLen" to sdp.description.length
                )
                // Applying the local description is what starts ICE gathering, so onIceCandidate
                // callbacks follow this step.
                peerConnection?.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() {
                        CallFlowLogger.log("WebRTC", "setLocalDesc", "LOCAL DESC SET OK → calling listener")
                        listener?.onLocalSdpCreated(sdp)
                    }
                    override fun onSetFailure(error: String?) {
                        CallFlowLogger.log("WebRTC", "setLocalDesc", "FAILED: $error")
                        listener?.onError("Failed to set local SDP: $error")
                    }
                    // Unused halves of the SdpObserver interface, which one observer type uses for
                    // both create and set results.
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onCreateFailure(p0: String?) {}
                }, sdp)
            }
            override fun onCreateFailure(error: String?) {
                CallFlowLogger.log("WebRTC", "createOffer", "FAILED: $error")
                listener?.onError("Failed to create offer: $error")
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(p0: String?) {}
        }, constraints)
        // Logged before the offer exists; the outcome arrives later in the observer above.
        CallFlowLogger.log("WebRTC", "startCall", "createOffer() called (async)")
    }

    fun acceptCall(remoteSdp: SessionDescription, isVideoCall: Boolean) {
        // Callee side: the remote offer is applied first, and only inside its success callback is
        // the answer created, because an answer needs the remote offer in place. Then the answer
        // is set locally before it reaches the listener.
        CallFlowLogger.log("WebRTC", "acceptCall", "ENTER",
            "isVideo" to isVideoCall,
            "sdpLen" to remoteSdp.description.length
        )
        if (!isInitialized) initialize()
        createPeerConnection()
        // Local tracks are attached before the remote offer is applied so they can join the
        // negotiated transceivers and appear in the answer.
        addLocalAudioTrack()

        if (isVideoCall) {
            addLocalVideoTrack()
        }

        CallFlowLogger.log("WebRTC", "acceptCall", "Setting remote SDP offer...")
        // Each step of this chain runs inside the previous step's success callback; a failure at
        // any step reports onError and stops the chain.
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                CallFlowLogger.log("WebRTC", "acceptCall", "Remote SDP set OK, creating answer...")
                val constraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideoCall) "true" else "false"))
                }

                peerConnection?.createAnswer(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription) {
                        CallFlowLogger.log("WebRTC", "createAnswer", "SDP ANSWER CREATED OK",
                            "sdpLen" to sdp.description.length
                        )
                        peerConnection?.setLocalDescription(object : SdpObserver {
                            override fun onSetSuccess() {
                                CallFlowLogger.log("WebRTC", "setLocalDesc", "ANSWER LOCAL DESC SET OK → calling listener")
                                listener?.onLocalSdpCreated(sdp)
                            }
                            override fun onSetFailure(error: String?) {
                                CallFlowLogger.log("WebRTC", "setLocalDesc", "ANSWER FAILED: $error")
                                listener?.onError("Failed to set local SDP: $error")
                            }
                            override fun onCreateSuccess(p0: SessionDescription?) {}
                            override fun onCreateFailure(p0: String?) {}
                        }, sdp)
                    }
                    override fun onCreateFailure(error: String?) {
                        CallFlowLogger.log("WebRTC", "createAnswer", "FAILED: $error")
                        listener?.onError("Failed to create answer: $error")
                    }
                    override fun onSetSuccess() {}
                    override fun onSetFailure(p0: String?) {}
                }, constraints)
            }
            override fun onSetFailure(error: String?) {
                CallFlowLogger.log("WebRTC", "acceptCall", "Remote SDP set FAILED: $error")
                listener?.onError("Failed to set remote SDP: $error")
            }
            override fun onCreateSuccess(p0: SessionDescription?) {}
            override fun onCreateFailure(p0: String?) {}
        }, remoteSdp)
    }

    fun handleAnswer(remoteSdp: SessionDescription) {
        // Caller side completion of the exchange. Success is silent, and without a PeerConnection
        // the answer is ignored.
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {
                listener?.onError("Failed to apply answer: $error")
            }
            override fun onCreateSuccess(p0: SessionDescription?) {}
            override fun onCreateFailure(p0: String?) {}
        }, remoteSdp)
    }

    fun addIceCandidate(candidate: IceCandidate) {
        CallFlowLogger.log("WebRTC", "addICE", "REMOTE candidate received",
            "type" to candType(candidate.sdp),
            "mid" to candidate.sdpMid
        )
        // Candidates are not buffered: any that arrive before startCall/acceptCall or after
        // endCall are dropped by the ?. call.
        peerConnection?.addIceCandidate(candidate)
    }

    /**
     * Pulls the word after "typ " for logging. For example "... 54321 typ srflx raddr ..." gives
     * substring "srflx raddr ..." and then "srflx"; a null SDP, no "typ " token or nothing after
     * it all give "?".
     */
    private fun candType(sdp: String?): String {
        if (sdp == null) return "?"
        val i = sdp.indexOf("typ ")
        if (i < 0) return "?"
        return sdp.substring(i + 4).substringBefore(' ').trim().ifEmpty { "?" }
    }

    // ── Media Controls ──────────────────────────────────────────

    fun toggleMicrophone(): Boolean {
        // Returns the new muted state, while the track's enabled flag is its inverse. The flag
        // flips even when no audio track exists.
        isMicMuted = !isMicMuted
        localAudioTrack?.setEnabled(!isMicMuted)
        return isMicMuted
    }

    fun toggleCamera(): Boolean {
        // Unlike toggleMicrophone, this returns the enabled state, so true means the camera is on.
        isCameraEnabled = !isCameraEnabled
        localVideoTrack?.setEnabled(isCameraEnabled)
        return isCameraEnabled
    }

    fun toggleSpeaker(): Boolean {
        // Flips based on the stored flag and does not read the AudioManager's current route.
        isSpeakerOn = !isSpeakerOn
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.isSpeakerphoneOn = isSpeakerOn
        return isSpeakerOn
    }

    fun switchCamera() {
        // The null handler means the outcome of the switch is not observed; the flag flips right
        // away whether or not a capturer exists.
        videoCapturer?.switchCamera(null)
        isUsingFrontCamera = !isUsingFrontCamera
    }

    // ── Cleanup ─────────────────────────────────────────────────

    fun endCall() {
        // Tracks are disabled first so nothing more is sent while teardown proceeds.
        localAudioTrack?.setEnabled(false)
        localVideoTrack?.setEnabled(false)

        // The capturer is stopped before its SurfaceTextureHelper and video source are disposed,
        // since it delivers frames into them.
        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null

        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null

        localVideoSource?.dispose()
        localVideoSource = null

        // The connection is closed and disposed before the local tracks and sources it was
        // sending.
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null

        localAudioTrack?.dispose()
        localAudioTrack = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        localAudioSource?.dispose()
        localAudioSource = null

        // Abandons audio focus and returns the AudioManager to normal mode and earpiece routing.
        releaseCallAudio()

        // Resets the flags so the next call starts unmuted, with camera on and speaker off.
        isMicMuted = false
        isCameraEnabled = true
        isSpeakerOn = false
    }

    fun dispose() {
        // endCall runs first because the tracks and sources were created by the factory released
        // next; clearing isInitialized makes the next call rebuild everything.
        endCall()
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase?.release()
        eglBase = null
        isInitialized = false
    }

    // ── Private Helpers ─────────────────────────────────────────

    private fun createPeerConnection() {
        // Called for every new call; it overwrites the peerConnection field with a new instance.
        CallFlowLogger.log("WebRTC", "createPC", "Creating PeerConnection",
            "factory" to (peerConnectionFactory != null).toString(),
            "iceServers" to iceServers.size
        )
        // Unified Plan matches the addTrack/onTrack API used here. Continual gathering keeps
        // collecting candidates after the first pass, and ALL permits host, reflexive and relay
        // candidates.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }

        // Stays null when the factory is null, and every later ?. call on it then does nothing.
        peerConnection = peerConnectionFactory?.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                // Each local candidate is forwarded as soon as it is found (trickle ICE) rather
                // than waiting for gathering to finish.
                override fun onIceCandidate(candidate: IceCandidate) {
                    CallFlowLogger.log("WebRTC", "onICE", "LOCAL candidate generated",
                        "type" to candType(candidate.sdp),
                        "mid" to candidate.sdpMid,
                        "raw" to candidate.sdp.take(80)
                    )
                    listener?.onIceCandidateGenerated(candidate)
                }
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    CallFlowLogger.log("WebRTC", "onICEState", "ICE state changed",
                        "state" to state.name
                    )
                    listener?.onConnectionStateChanged(state)
                    // The listener always receives the raw state first, and only CONNECTED,
                    // DISCONNECTED and FAILED also raise the call-level callbacks.
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED -> {
                            CallFlowLogger.log("WebRTC", "onICEState", ">>> CONNECTED <<<")
                            listener?.onCallConnected()
                        }
                        // DISCONNECTED can be temporary and later return to CONNECTED, so a
                        // listener may see a disconnect followed by a connect within one call.
                        PeerConnection.IceConnectionState.DISCONNECTED,
                        PeerConnection.IceConnectionState.FAILED -> {
                            CallFlowLogger.log("WebRTC", "onICEState", ">>> DISCONNECTED/FAILED <<<")
                            listener?.onCallDisconnected()
                        }
                        else -> {}
                    }
                }
                override fun onTrack(transceiver: RtpTransceiver) {
                    // Remote audio tracks are not forwarded, because the audio device module plays
                    // them without the listener's help.
                    val track = transceiver.receiver.track()
                    CallFlowLogger.log("WebRTC", "onTrack", "Track received",
                        "kind" to (track?.kind() ?: "null")
                    )
                    if (track is VideoTrack) {
                        listener?.onRemoteVideoTrackReceived(track)
                    }
                }
                override fun onSignalingChange(state: PeerConnection.SignalingState) {
                    CallFlowLogger.log("WebRTC", "onSignaling", "Signaling state",
                        "state" to state.name
                    )
                }
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                    CallFlowLogger.log("WebRTC", "onICEGather", "Gathering state",
                        "state" to state.name
                    )
                }
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                override fun onAddStream(stream: MediaStream) {}
                override fun onRemoveStream(stream: MediaStream) {}
                override fun onDataChannel(channel: DataChannel) {}
                // Only logged; no new offer is created here, so track changes after the initial
                // exchange are not negotiated by this class.
                override fun onRenegotiationNeeded() {
                    CallFlowLogger.log("WebRTC", "onRenegotiation", "Renegotiation needed")
                }
            }
        )
        CallFlowLogger.log("WebRTC", "createPC", "PeerConnection created",
            "pc" to (peerConnection != null).toString()
        )
    }

    /** Configure audio for a VoIP call: communication mode + audio focus + speaker. */
    private fun setupCallAudio(speakerphone: Boolean) {
        // Called from addLocalAudioTrack each time a call sets up its audio track.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Communication mode puts audio on the voice-call path that the echo cancellation and
        // speaker routing expect.
        am.mode = AudioManager.MODE_IN_COMMUNICATION

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // The request is kept in a field so releaseCallAudio can abandon the same object.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attrs)
            .build()
        am.requestAudioFocus(audioFocusRequest!!)

        am.isSpeakerphoneOn = speakerphone
        isSpeakerOn = speakerphone

        // The microphone permission is checked only to annotate the log; the track is created
        // either way.
        val micGranted = context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

        CallFlowLogger.log("WebRTC", "setupCallAudio", "🔈 audio configured",
            "mode" to "IN_COMMUNICATION",
            "speaker" to speakerphone.toString(),
            "focusGranted" to (audioFocusRequest != null).toString(),
            "micPermission" to if (micGranted) "GRANTED" else "❌ DENIED — call will be SILENT"
        )
    }

    private fun releaseCallAudio() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Failures while abandoning focus are swallowed so the rest of the teardown below still
        // runs.
        try {
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
        } catch (_: Exception) {}
        audioFocusRequest = null
        am.isSpeakerphoneOn = false
        am.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Non-null only between setupCallAudio and releaseCallAudio.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    private fun addLocalAudioTrack() {
        // These constraints ask for software echo cancellation, automatic gain control and noise
        // suppression on the capture source.
        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        }
        val audioSource = peerConnectionFactory?.createAudioSource(audioConstraints)
        localAudioSource = audioSource
        // A random UUID keeps track IDs unique across calls; stream-0 is shared with the video
        // track so the remote side groups them into one stream.
        localAudioTrack = peerConnectionFactory?.createAudioTrack("audio-${UUID.randomUUID()}", audioSource)
        localAudioTrack?.setEnabled(true)
        peerConnection?.addTrack(localAudioTrack, listOf("stream-0"))
        // isSpeakerOn is false at this point unless something set it first, so calls start on the
        // earpiece. Both call paths add audio before video, so the video step's speaker override
        // wins.
        setupCallAudio(isSpeakerOn)
    }

    private fun addLocalVideoTrack() {
        // Without CAMERA permission the call goes on audio-only.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            CallFlowLogger.log(
                "WebRTC", "addLocalVideoTrack",
                "NO CAMERA PERMISSION — local video skipped (blank preview, nothing sent)"
            )
            return
        }

        // Prefers the first front-facing camera and falls back to the first back-facing one; with
        // neither, the call continues audio-only.
        val enumerator = Camera2Enumerator(context)
        val deviceNames = enumerator.deviceNames

        val frontCamera = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
        val backCamera = deviceNames.firstOrNull { enumerator.isBackFacing(it) }
        val cameraName = frontCamera ?: backCamera

        cameraName ?: run {
            CallFlowLogger.log("WebRTC", "addLocalVideoTrack", "no camera device found")
            return
        }

        // Camera events are only logged and are not passed to the listener.
        val capturer = enumerator.createCapturer(
            cameraName,
            object : CameraVideoCapturer.CameraEventsHandler {
                override fun onCameraError(err: String?) {
                    CallFlowLogger.log("WebRTC", "camera", "ERROR: $err")
                }
                override fun onCameraDisconnected() {
                    CallFlowLogger.log("WebRTC", "camera", "disconnected")
                }
                override fun onCameraFreezed(msg: String?) {
                    CallFlowLogger.log("WebRTC", "camera", "freezed: $msg")
                }
                override fun onCameraOpening(name: String?) {
                    CallFlowLogger.log("WebRTC", "camera", "opening $name")
                }
                override fun onFirstFrameAvailable() {
                    CallFlowLogger.log("WebRTC", "camera", "first frame ok")
                }
                override fun onCameraClosed() {}
            }
        ) ?: run {
            CallFlowLogger.log("WebRTC", "addLocalVideoTrack", "createCapturer returned null")
            return
        }
        videoCapturer = capturer

        // eglBase!! relies on initialize() having run, which both call paths ensure. The helper's
        // thread is where the camera delivers its frames.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
        // Camera capturers report false for isScreencast, so the source is set up for camera
        // content.
        localVideoSource = peerConnectionFactory?.createVideoSource(videoCapturer!!.isScreencast)
        // The capturer must be initialized with the helper and the source's observer before
        // startCapture, or frames have nowhere to go.
        videoCapturer?.initialize(
            surfaceTextureHelper,
            context,
            localVideoSource?.capturerObserver
        )
        // Explicit capture resolution and frame rate.
        try {
            // The capturer chooses the closest format the camera supports to the 1280x720 at 30
            // fps requested here.
            videoCapturer?.startCapture(1280, 720, 30)
            CallFlowLogger.log("WebRTC", "addLocalVideoTrack", "startCapture 1280x720@30 ok")
        } catch (e: Exception) {
            CallFlowLogger.log("WebRTC", "addLocalVideoTrack", "startCapture FAILED: ${e.message}")
        }

        // The track is created even if startCapture failed; it is then added but carries no
        // frames.
        localVideoTrack = peerConnectionFactory?.createVideoTrack("video-${UUID.randomUUID()}", localVideoSource)
        localVideoTrack?.setEnabled(true)
        peerConnection?.addTrack(localVideoTrack, listOf("stream-0"))

        // Video calls default to speakerphone.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This overrides the earpiece route set by setupCallAudio during the earlier audio step.
        am.isSpeakerphoneOn = true
        isSpeakerOn = true
    }
}
