/*
 * Filters MQTT call events from a flow and hands those for one room to the matching CallViewModel
 * handler. Each emitted event is logged on arrival and then matched by type. A call signal is
 * forwarded whenever its room matches. Pong, ringing-ack, accept, decline, cancel, cancel-ack and
 * timeout events also need a sender other than viewModel.myProfileId, so the device's own echoes
 * are dropped.
 */
package com.calvenix.app.ui.call

import com.calvenix.app.service.CallFlowLogger
import com.calvenix.app.service.MqttEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes MQTT call events for the given room to the view model.
 */
internal class CallEventCollector(
    private val room: String,
    private val viewModel: CallViewModel
) : FlowCollector<MqttEvent> {
    override suspend fun emit(value: MqttEvent) {
        val event = value
        // Logging happens before any filtering, so events that are later ignored still appear in
        // the call-flow log.
        CallFlowLogger.log("CallVM", "eventCollector", "Event received: ${event::class.simpleName}",
            "room" to room)

        // Any MqttEvent subtype not listed here falls into the empty else branch and is dropped
        // without a log entry.
        when (event) {
            is MqttEvent.CallSignal -> {
                CallFlowLogger.log("CallVM", "eventCollector", "CallSignal: ${event.eventType}",
                    "eventRoom" to event.room, "myRoom" to room)
                // A signal is forwarded on a room match alone, whatever its sender, unlike the
                // other event types below.
                if (event.room == room) viewModel.handleCallSignal(event.eventType, event.payload)
            }
            is MqttEvent.CallPong -> {
                CallFlowLogger.log("CallVM", "eventCollector", "PONG received",
                    "sender" to event.senderId, "myId" to viewModel.myProfileId,
                    "status" to event.status, "eventRoom" to event.room)
                // Both checks must pass: a pong for this room whose senderId equals myProfileId
                // goes to the else branch and is only logged.
                if (event.room == room && event.senderId != viewModel.myProfileId) {
                    viewModel.handlePong(event)
                } else {
                    CallFlowLogger.log("CallVM", "eventCollector", "PONG IGNORED (room mismatch or self)")
                }
            }
            is MqttEvent.CallRingingAck -> {
                CallFlowLogger.log("CallVM", "eventCollector", "RINGING_ACK received",
                    "sender" to event.senderId)
                // The same room and sender rule as for pong applies here, but a rejected event
                // leaves no "ignored" log line.
                if (event.room == room && event.senderId != viewModel.myProfileId) viewModel.handleRingingAck(event)
            }
            is MqttEvent.CallAccepted -> {
                CallFlowLogger.log("CallVM", "eventCollector", "ACCEPT received",
                    "sender" to event.senderId)
                if (event.room == room && event.senderId != viewModel.myProfileId) viewModel.handleAccept(event)
            }
            is MqttEvent.CallDeclined -> {
                CallFlowLogger.log("CallVM", "eventCollector", "DECLINE received",
                    "sender" to event.senderId)
                if (event.room == room && event.senderId != viewModel.myProfileId) viewModel.handleDecline(event)
            }
            is MqttEvent.CallCancel -> {
                CallFlowLogger.log("CallVM", "eventCollector", "CANCEL received",
                    "sender" to event.senderId)
                if (event.room == room && event.senderId != viewModel.myProfileId) viewModel.handleCancel(event)
            }
            is MqttEvent.CallCancelAck -> {
                CallFlowLogger.log("CallVM", "eventCollector", "CANCEL_ACK received",
                    "sender" to event.senderId)
                if (event.room == room && event.senderId != viewModel.myProfileId) viewModel.handleCancelAck(event)
            }
            is MqttEvent.CallTimeout -> {
                CallFlowLogger.log("CallVM", "eventCollector", "TIMEOUT received",
                    "sender" to event.senderId)
                if (event.room == room && event.senderId != viewModel.myProfileId) viewModel.handleTimeout(event)
            }
            else -> {}
        }
    }
}
