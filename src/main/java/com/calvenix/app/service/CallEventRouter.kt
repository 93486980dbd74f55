package com.calvenix.app.service

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes MQTT call events to ringing or CalvenixLobby; event kinds not listed below are dropped.
 */
internal fun callEventRouter(service: CalvenixConnectionService): FlowCollector<MqttEvent> =
    object : FlowCollector<MqttEvent> {
        override suspend fun emit(event: MqttEvent) {
            when (event) {
                is MqttEvent.IncomingCall -> {
                    // soundKilled suppresses ringing here.
                    if (CalvenixConnectionService.soundKilled) {
                        Log.w("CalvenixConnectionSvc", "IncomingCall BLOCKED: sound killed")
                    } else {
                        CalvenixConnectionService.startRinging(
                            service.applicationContext,
                            event.callId, event.room, event.callerId,
                            event.callerName, event.callType,
                            calleeProfileId = service.savedProfileId,
                        )
                    }
                }

                is MqttEvent.CallEnded -> {
                    // stopIfTransient runs even when nothing was ringing.
                    if (service.isRinging) {
                        Log.d("CalvenixConnectionSvc", "Call ended via MQTT — stopping ringing")
                        service.stopRingingInternal()
                    }
                    service.stopIfTransient()
                }

                is MqttEvent.CallInvite -> {
                    CallFlowLogger.log("Service", "onCallInvite", "INVITE received → Lobby",
                        "callId" to event.callId, "from" to event.senderId, "type" to event.callType)
                    // The ring request itself honours soundKilled for the killed call and clears it
                    // for a new one; suppressing it here left every later call silent.
                    CalvenixLobby.onCallInvite(
                        service.applicationContext, service.mqttClient,
                        service.savedProfileId, event.room,
                        event.senderId, event.callId, event.callType,
                    )
                }

                is MqttEvent.CallPing -> {
                    // Logs the current MQTT state with each ping for tracing.
                    CallFlowLogger.log("Service", "onCallPing", "PING received → Lobby",
                        "from" to event.senderId, "room" to event.room,
                        "mqttState" to service.mqttClient.connectionState.value.name)
                    CalvenixLobby.onCallPing(
                        service.mqttClient, service.savedProfileId,
                        event.room, event.senderId,
                    )
                }

                is MqttEvent.CallCancel -> {
                    // Cancel and timeout take the same path through CalvenixLobby.onCallCancelled.
                    CalvenixLobby.onCallCancelled(
                        service.applicationContext, service.mqttClient,
                        service.savedProfileId, event.room,
                        event.senderId, event.callId,
                    )
                    service.stopIfTransient()
                }

                is MqttEvent.CallTimeout -> {
                    CalvenixLobby.onCallCancelled(
                        service.applicationContext, service.mqttClient,
                        service.savedProfileId, event.room,
                        event.senderId, event.callId,
                    )
                    service.stopIfTransient()
                }

                else -> {}
            }
        }
    }
