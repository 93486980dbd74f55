package com.calvenix.shared.call

/**
 * Incoming call event.
 */
data class IncomingCallEvent(
    val callId: Int,
    val room: String,
    val callerId: Int,
    val callerName: String,
    val callType: String,
    val sdpOffer: String?,
    val timestamp: Long = 0,
    val accepted: Boolean = false
)
