package com.calvenix.app.ui.call

import org.webrtc.VideoTrack

/** Stato osservabile dell'UI di chiamata. */
data class CallUiState(
    val state: CallState = CallState.IDLE,
    val isVideoCall: Boolean = false,
    val callId: Int? = null,
    val calleeId: Int = 0,
    val room: String = "",
    val callerName: String = "",
    val calleeName: String = "",
    val isMicMuted: Boolean = false,
    val isCameraEnabled: Boolean = true,
    val isSpeakerOn: Boolean = false,
    val durationSeconds: Int = 0,
    val endReason: String = "",
    /** Why the call could not go on, shown on the end screen. */
    val errorMsg: String? = null,
    val remoteVideoTrack: VideoTrack? = null,
    val localVideoTrack: VideoTrack? = null,
    /** Passi recenti della chiamata per il pannello debug. */
    val debugSteps: List<String> = emptyList(),
)
