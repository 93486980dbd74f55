/*
 * Copies an IncomingCallEvent into the shared Compose incoming-call state, but only when the event
 * is marked accepted. Every other event is only logged. Unlike the MQTT invite path, this sets
 * accepted to true and keeps the event's SDP offer, falling back to an empty string when it is
 * null.
 */
package com.calvenix.app.ui.main

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calvenix.shared.call.IncomingCallEvent

import kotlinx.coroutines.flow.FlowCollector

internal class IncomingCallCollector(private val incomingCallRoom: MutableState<String>, private val incomingCallId: MutableIntState, private val incomingCallSdpOffer: MutableState<String>, private val incomingCallCallerName: MutableState<String>, private val incomingCallIsVideo: MutableState<Boolean>, private val incomingCallCallerInitial: MutableState<String>, private val incomingCallAccepted: MutableState<Boolean>, private val showIncomingCall: MutableState<Boolean>) : FlowCollector<IncomingCallEvent> {
  override suspend fun emit(value: IncomingCallEvent) {
    val event = value
    Log.d("ControlScreen", "Received incoming call event: callId=${event.callId}, caller=${event.callerName}, accepted=${event.accepted}")

    // When accepted is false, every state holder is left unchanged, so any dialog already showing
    // stays as it was.
    if (event.accepted) {
      incomingCallRoom.value = event.room
      incomingCallId.intValue = event.callId
      incomingCallSdpOffer.value = event.sdpOffer ?: ""
      incomingCallCallerName.value = event.callerName
      incomingCallIsVideo.value = event.callType == "video"
      // For an empty callerName the initial becomes "?".
      incomingCallCallerInitial.value = event.callerName.firstOrNull()?.toString()?.uppercase() ?: "?"
      incomingCallAccepted.value = true
      showIncomingCall.value = true
    }
  }
}
