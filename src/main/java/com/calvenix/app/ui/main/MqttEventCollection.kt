/*
 * Collects MqttEventBus.events with a single ControlMqttEventCollector built from the arguments,
 * so every event on the bus goes through that collector's routing in order. The call suspends for
 * as long as collection runs, ending only when the flow completes or the calling coroutine is
 * cancelled.
 */
package com.calvenix.app.ui.main

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calvenix.app.service.MqttEventBus
import com.calvenix.shared.call.AndroidCallSignalingManager
import com.calvenix.shared.network.AndroidMqttClient

/**
 * Each argument is passed through unchanged, so the incoming-call state objects written by the
 * collector are the very ones the caller supplied.
 */
internal suspend fun collectMqttEvents(mqttClient: AndroidMqttClient, myPid: Int, context: Context, signalingManager: AndroidCallSignalingManager, incomingCallRoom: MutableState<String>, incomingCallId: MutableIntState, incomingCallSdpOffer: MutableState<String>, incomingCallCallerName: MutableState<String>, incomingCallIsVideo: MutableState<Boolean>, incomingCallCallerInitial: MutableState<String>, incomingCallAccepted: MutableState<Boolean>, showIncomingCall: MutableState<Boolean>): Unit = MqttEventBus.events.collect(
  collector = ControlMqttEventCollector(
    mqttClient = mqttClient,
    myPid = myPid,
    context = context,
    signalingManager = signalingManager,
    incomingCallRoom = incomingCallRoom,
    incomingCallId = incomingCallId,
    incomingCallSdpOffer = incomingCallSdpOffer,
    incomingCallCallerName = incomingCallCallerName,
    incomingCallIsVideo = incomingCallIsVideo,
    incomingCallCallerInitial = incomingCallCallerInitial,
    incomingCallAccepted = incomingCallAccepted,
    showIncomingCall = showIncomingCall
  )
)
