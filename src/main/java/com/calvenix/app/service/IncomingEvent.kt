/*
 * Two data subclasses form a closed set, so a `when` over an `IncomingEvent` needs no else branch,
 * and each reports its channel through the shared abstract `source`.
 */
package com.calvenix.app.service

/**
 * An incoming call wake or message, tagged with the channel it arrived through.
 */
sealed class IncomingEvent {
    enum class Source { FCM, CALVENIX_FIRE }

    abstract val source: Source

    data class IncomingCallWake(
        val callId: Int,
        val room: String,
        val callerId: Int,
        val callerName: String,
        val callType: String,
        val calleeProfileId: Int,
        override val source: Source,
    ) : IncomingEvent()

    /**
     * The GUID, type and recipient profile may be null here, while every field of a call wake is
     * non-null.
     */
    data class Message(
        val room: String,
        val messageId: Long,
        val messageGuid: String?,
        val senderName: String,
        val messageType: String?,
        val recipientProfileId: Int?,
        override val source: Source,
    ) : IncomingEvent()
}
