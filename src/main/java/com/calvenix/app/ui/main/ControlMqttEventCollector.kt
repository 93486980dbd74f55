/*
 * Routes call-related MQTT events either to CalvenixLobby handlers or to the call signaling
 * manager, and fills the shared Compose incoming-call state when an invite should be shown. The
 * state holders come from the caller, so writes here reach any UI reading the same objects. Ping,
 * invite and cancel events each end handling with a return. Incoming-call events are forwarded
 * only when they come from another profile and the room is not blocked. Any other event type
 * passes through with no effect.
 */
package com.calvenix.app.ui.main

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calvenix.app.service.MqttEvent
import com.calvenix.shared.call.AndroidCallSignalingManager
import com.calvenix.shared.call.IncomingCallEvent
import com.calvenix.shared.network.AndroidMqttClient

import kotlinx.coroutines.flow.FlowCollector

internal class ControlMqttEventCollector(private val mqttClient: AndroidMqttClient, private val myPid: Int, private val context: Context, private val signalingManager: AndroidCallSignalingManager, private val incomingCallRoom: MutableState<String>, private val incomingCallId: MutableIntState, private val incomingCallSdpOffer: MutableState<String>, private val incomingCallCallerName: MutableState<String>, private val incomingCallIsVideo: MutableState<Boolean>, private val incomingCallCallerInitial: MutableState<String>, private val incomingCallAccepted: MutableState<Boolean>, private val showIncomingCall: MutableState<Boolean>) : FlowCollector<MqttEvent> {
  override suspend fun emit(value: MqttEvent) {
    val event = value
    if (event is MqttEvent.CallPing) {
      com.calvenix.app.service.CalvenixLobby.onCallPing(mqttClient, myPid, event.room, event.senderId)
      return
    }
    if (event is MqttEvent.CallInvite) {
      val name: String? = com.calvenix.app.service.CalvenixLobby.onCallInvite(
        context = context,
        mqttClient = mqttClient,
        myProfileId = myPid,
        room = event.room,
        senderId = event.senderId,
        callId = event.callId,
        callType = event.callType
      )
      // When onCallInvite returns null or the app is in the background, the UI state is left
      // untouched. CalvenixLobby has still received the invite.
      if (name != null && com.calvenix.app.CalvenixApplication.isInForeground) {
        // An MQTT invite carries no SDP offer, so the offer is cleared to an empty string.
        // Accepted is set to false because the user has not answered yet.
        incomingCallRoom.value = event.room
        incomingCallId.intValue = event.callId
        incomingCallSdpOffer.value = ""
        incomingCallCallerName.value = name
        incomingCallIsVideo.value = event.callType == "video"
        // The initial is the first character of the name, uppercased; for example "alice" gives
        // "A", and an empty name gives "?".
        incomingCallCallerInitial.value = name.firstOrNull()?.toString()?.uppercase() ?: "?"
        incomingCallAccepted.value = false
        showIncomingCall.value = true
      }
      return
    }
    if (event is MqttEvent.CallCancel) {
      com.calvenix.app.service.CalvenixLobby.onCallCancelled(
        context = context,
        mqttClient = mqttClient,
        myProfileId = myPid,
        room = event.room,
        senderId = event.senderId,
        callId = event.callId
      )
      return
    }
    // An event whose callerId equals this profile's own id is dropped, so the device does not
    // react to its own call.
    if (event is MqttEvent.IncomingCall && event.callerId != myPid) {
      if (!com.calvenix.app.service.ContactNameCache.isBlocked(event.room)) {
        // The forwarded event is given a null sdpOffer, since the MQTT event does not supply one
        // here.
        signalingManager.emitCallEvent(
          event = IncomingCallEvent(
            callId = event.callId,
            room = event.room,
            callerId = event.callerId,
            callerName = event.callerName,
            callType = event.callType,
            sdpOffer = null
          )
        )
      }
    }
  }
}
