/*
 * Carries one sender's typing on or off state for a room.
 */
package com.calvenix.shared.network

data class MqttTypingEvent(
    val room: String,
    val senderId: Int,
    val senderUsername: String?,
    val isTyping: Boolean
)
