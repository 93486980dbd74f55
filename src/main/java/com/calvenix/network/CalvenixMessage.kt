package com.calvenix.network

/** A chat message as the server returns it; body is the encrypted text. */
data class CalvenixMessage(
    val id: Long,
    val room: String = "",
    val senderId: Int? = null,
    val senderUsername: String? = null,
    val messageType: String = "text",
    val body: String = "",
    val replyToId: Long? = null,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val createdAt: String = "",
    val userStatus: String = "visible",
    val extraData: String? = null,
    val isStarred: Boolean = false,
    val reactions: Map<String, List<Int>> = emptyMap(),
)
