package com.calvenix.network

/** A page of a room's messages, with each member's last read message id by profile id. */
data class CalvenixMessagesResponse(
    val messages: List<CalvenixMessage> = emptyList(),
    val readStatus: Map<String, Long> = emptyMap(),
)
