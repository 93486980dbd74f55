/*
 * Declares a chat client over MQTT: a StateFlow of connection state, assignable callbacks for
 * incoming events, and suspend calls to connect, manage room subscriptions and publish.
 */
package com.calvenix.shared.network

import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException

interface MqttClient {
    /**
     * Being a StateFlow, it always holds a current value for new collectors.
     */
    val connectionState: StateFlow<ConnectionState>
    var onMessageReceived: ((MqttChatMessage) -> Unit)?
    var onTypingReceived: ((MqttTypingEvent) -> Unit)?
    var onReadReceiptReceived: ((room: String, readerId: Int, messageId: Long) -> Unit)?
    var onRemoteWipeTriggered: (() -> Unit)?
    var onSessionInvalidated: (() -> Unit)?

    fun initialize(brokerHost: String = "mqtt-broker.example", port: Int = 8883)

    suspend fun connect(username: String, passwordHash: String, profileId: Int? = null): Result<Unit>

    fun disconnect()

    suspend fun subscribeToRoom(room: String)

    suspend fun unsubscribeFromRoom(room: String)

    @Throws(JSONException::class)
    suspend fun sendTypingIndicator(room: String, isTyping: Boolean)

    suspend fun publish(topic: String, payload: ByteArray)
}
