/*
 * Defines a closed set of typed events for chat, typing, reactions, read receipts, call signalling
 * and session control. Most events name their room, and call events also carry sender and call
 * ids. Because the class is sealed, a `when` over these events can be checked by the compiler for
 * exhaustiveness, so every consumer must handle any subtype added here.
 */
package com.calvenix.app.service

import org.json.JSONObject

sealed class MqttEvent {
    /** A chat message received for a room. */
    data class ChatMessage(val room: String, val payload: JSONObject) : MqttEvent()

    /** A call signalling event received for a room. */
    data class CallSignal(val room: String, val eventType: String, val payload: JSONObject) : MqttEvent()

    data class CallPing(
        val room: String,
        val senderId: Int,
        val callType: String,
    ) : MqttEvent()
    data class CallRingingAck(
        val room: String,
        val senderId: Int,
        val callId: Int,
    ) : MqttEvent()
    data class CallAccepted(
        val room: String,
        val senderId: Int,
        val callId: Int,
    ) : MqttEvent()
    data class CallTimeout(
        val room: String,
        val senderId: Int,
        val callId: Int,
    ) : MqttEvent()
    data class CallDeclined(
        val room: String,
        val senderId: Int,
        val callId: Int,
        val reason: String,
    ) : MqttEvent()
    /**
     * Unlike its siblings, callId comes first here, so positional construction and destructuring
     * must follow this order.
     */
    data class CallEnded(
        val callId: Int,
        val room: String,
        val reason: String,
    ) : MqttEvent()
    data class CallInvite(
        val room: String,
        val senderId: Int,
        val callId: Int,
        val callType: String,
    ) : MqttEvent()
    data class IncomingCall(
        val callId: Int,
        val room: String,
        val callerId: Int,
        val callerName: String,
        val callType: String,
    ) : MqttEvent()
    data class CallCancelAck(
        val room: String,
        val senderId: Int,
        val callId: Int,
    ) : MqttEvent()
    data class CallCancel(
        val room: String,
        val senderId: Int,
        val callId: Int,
    ) : MqttEvent()
    data class CallPong(
        val room: String,
        val senderId: Int,
        val status: String,
    ) : MqttEvent()
    /**
     * One type covers both start and stop, told apart by isTyping.
     */
    data class TypingIndicator(val room: String, val profileId: Int, val isTyping: Boolean) : MqttEvent()
    data class ReadReceipt(val room: String, val profileId: Int, val messageId: Long) : MqttEvent()
    data class Reaction(
        val room: String,
        val messageId: Long,
        val profileId: Int,
        val emoji: String,
        val action: String,
    ) : MqttEvent()

    /**
     * These carry no data, and each is a single shared instance.
     */
    object SessionInvalidated : MqttEvent()
    object RemoteWipe : MqttEvent()
}
