/*
 * Carries one chat message for a room; nullable fields such as body, replyToId and createdAt may
 * be absent.
 */
package com.calvenix.shared.network

data class MqttChatMessage(
    val id: Long,
    val messageGuid: String?,
    val room: String,
    val senderId: Int,
    val senderUsername: String?,
    val messageType: String,
    val body: String?,
    val replyToId: Long?,
    val isEdited: Boolean,
    val createdAt: String?
)
