package com.calvenix.app.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.calvenix.app.service.CalvenixConnectionService
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.DarkBg
import com.calvenix.app.ui.theme.DarkBg2
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkGreen
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkMuted
import com.calvenix.app.ui.theme.DarkRed
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The call screen over [viewModel] (the process-wide engine by default).
 *
 * - In the in-app overlay an unanswered call ([isIncoming]) rings here with accept and decline.
 * - An outgoing call ([isOutgoingCall] without a call id) is placed from here.
 * - Otherwise the incoming call [callId] has been answered elsewhere and is accepted at once.
 * A call already running in [roomName] is only shown. [onNavigateBack] runs once the call ended.
 */
@Composable
fun CallScreen(
    viewModel: CallViewModel = CallEngineHolder.shared,
    roomName: String,
    callerName: String,
    callerInitial: String,
    callerGradient: List<Color>,
    isVideoCall: Boolean,
    isIncoming: Boolean,
    isOutgoingCall: Boolean = false,
    callId: Int,
    sdpOffer: String?,
    token: String,
    activeProfileId: Int,
    onNavigateBack: () -> Unit,
    isOverlay: Boolean = false,
) {
    val context = LocalContext.current
    val ui by viewModel.uiState.collectAsState()

    LaunchedEffect(roomName, callId) {
        val s = viewModel.uiState.value
        val running = s.room == roomName && s.state != CallState.IDLE && s.state != CallState.ENDED
        when {
            isIncoming && isOverlay -> if (!running) {
                viewModel.receiveIncoming(context, roomName, callId, callerName, isVideoCall, token, activeProfileId)
            }
            isOutgoingCall && callId <= 0 -> if (!running) {
                viewModel.startCall(context, roomName, callerName, isVideoCall, token, activeProfileId)
            }
            else -> if (!running || s.state == CallState.INCOMING_RINGING) {
                viewModel.acceptCall(context, roomName, callId, callerName, isVideoCall, sdpOffer?.ifEmpty { null }, token, activeProfileId)
            }
        }
    }

    // The end screen stays for a moment; a stale ENDED from an earlier call is replaced before this fires.
    LaunchedEffect(ui.state) {
        if (ui.state == CallState.ENDED) {
            delay(1_500)
            onNavigateBack()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(DarkBg2, DarkBg)))
    ) {
        val egl = viewModel.eglContext
        val remote = ui.remoteVideoTrack
        if (ui.isVideoCall && remote != null && egl != null) {
            VideoRenderer(remote, egl, mirror = false, modifier = Modifier.fillMaxSize())
        }
        val local = ui.localVideoTrack
        if (ui.isVideoCall && local != null && egl != null && ui.isCameraEnabled) {
            VideoRenderer(
                local, egl, mirror = true,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(width = 110.dp, height = 160.dp)
                    .clip(RoundedCornerShape(12.dp))
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 72.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!(ui.isVideoCall && remote != null)) {
                Box(
                    modifier = Modifier
                        .size(112.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(callerGradient)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(callerInitial, color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(20.dp))
            }
            Text(callerName, color = DarkInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(callStatusText(ui), color = DarkMuted, fontSize = 15.sp)
            ui.errorMsg?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = DarkRed, fontSize = 14.sp)
            }
            Spacer(Modifier.weight(1f))

            if (ui.state == CallState.INCOMING_RINGING) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    CallButton(Icons.Filled.CallEnd, CalvenixLocaleManager.zString("CALL_DECLINE", "Decline"), DarkRed) {
                        viewModel.rejectIncomingCall()
                    }
                    CallButton(Icons.Filled.Call, CalvenixLocaleManager.zString("CALL_ACCEPT", "Accept"), DarkGreen) {
                        CalvenixConnectionService.stopRinging(context)
                        viewModel.acceptCall(context, roomName, callId, callerName, isVideoCall, sdpOffer?.ifEmpty { null }, token, activeProfileId)
                    }
                }
            } else if (ui.state != CallState.ENDED) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    CallButton(
                        if (ui.isMicMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        CalvenixLocaleManager.zString("CALL_MUTE", "Mute"),
                        if (ui.isMicMuted) DarkInk.copy(alpha = 0.3f) else DarkGlass,
                    ) { viewModel.toggleMic() }
                    CallButton(
                        Icons.Filled.VolumeUp,
                        CalvenixLocaleManager.zString("CALL_SPEAKER", "Speaker"),
                        if (ui.isSpeakerOn) DarkInk.copy(alpha = 0.3f) else DarkGlass,
                    ) { viewModel.toggleSpeaker() }
                    if (ui.isVideoCall) {
                        CallButton(
                            if (ui.isCameraEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                            CalvenixLocaleManager.zString("CALL_CAMERA", "Camera"),
                            DarkGlass,
                        ) { viewModel.toggleCamera() }
                        CallButton(Icons.Filled.Cameraswitch, CalvenixLocaleManager.zString("CALL_FLIP", "Flip"), DarkGlass) {
                            viewModel.switchCamera()
                        }
                    }
                }
                Spacer(Modifier.height(28.dp))
                CallButton(Icons.Filled.CallEnd, CalvenixLocaleManager.zString("CALL_END", "End call"), DarkRed) {
                    viewModel.endCall()
                }
            }
        }
    }
}

@Composable
private fun callStatusText(ui: CallUiState): String = when (ui.state) {
    CallState.IDLE, CallState.CHECKING -> CalvenixLocaleManager.zString("CALL_CHECKING", "Connecting…")
    CallState.INVITING -> CalvenixLocaleManager.zString("CALL_CALLING", "Calling…")
    CallState.RINGING_REMOTE -> CalvenixLocaleManager.zString("CALL_RINGING", "Ringing…")
    CallState.CANCELLING -> CalvenixLocaleManager.zString("CALL_CANCELLING", "Cancelling…")
    CallState.INCOMING_RINGING ->
        if (ui.isVideoCall) CalvenixLocaleManager.zString("CALL_VIDEO", "Video call")
        else CalvenixLocaleManager.zString("CALL_VOICE", "Voice call")
    CallState.WAITING_OFFER, CallState.CONNECTING -> CalvenixLocaleManager.zString("CALL_CONNECTING", "Connecting…")
    CallState.ACTIVE -> "%02d:%02d".format(ui.durationSeconds / 60, ui.durationSeconds % 60)
    CallState.ENDED -> when (ui.endReason) {
        "busy" -> CalvenixLocaleManager.zString("CALL_BUSY", "Busy")
        "declined" -> CalvenixLocaleManager.zString("CALL_DECLINED", "Call declined")
        "no_answer" -> CalvenixLocaleManager.zString("CALL_NO_ANSWER", "No answer")
        "failed", "no_server" -> CalvenixLocaleManager.zString("CALL_FAILED", "Call failed")
        else -> CalvenixLocaleManager.zString("CALL_ENDED", "Call ended")
    }
}

@Composable
private fun CallButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(color)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = DarkMuted, fontSize = 12.sp)
    }
}

/** A WebRTC renderer that shows [track] while it is composed. */
@Composable
private fun VideoRenderer(track: VideoTrack, egl: EglBase.Context, mirror: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    val renderer = remember(egl) {
        SurfaceViewRenderer(context).apply {
            init(egl, VideoCallRendererEvents())
            setMirror(mirror)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }
    DisposableEffect(track, renderer) {
        track.addSink(renderer)
        onDispose { track.removeSink(renderer) }
    }
    DisposableEffect(renderer) { onDispose { renderer.release() } }
    AndroidView(factory = { renderer }, modifier = modifier)
}

/**
 * Both renderer callbacks deliberately do nothing.
 */
private class VideoCallRendererEvents : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() = Unit
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) = Unit
}
