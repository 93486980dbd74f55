/*
 * Holds one chat message as a serializable record with sender, type, body, reply link, edit and
 * delete flags, and sender status.
 */
package com.calvenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so decoding succeeds when those keys are absent.
 */
@Serializable
data class CalvenixMessage(
    val id: Int,
    val room: String = "",
    val senderId: Int? = null,
    val senderUsername: String? = null,
    val messageType: String = "text",
    val body: String = "",
    val replyToId: Int? = null,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val createdAt: String = "",
    val userStatus: String = "visible",
)
