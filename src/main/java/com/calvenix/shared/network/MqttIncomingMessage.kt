package com.calvenix.shared.network

/** A chat message from another profile, as [AndroidMqttClient.incomingMessages] emits it. */
data class MqttIncomingMessage(
    val room: String,
    val fromProfileId: Int,
    val plaintext: String?
)
