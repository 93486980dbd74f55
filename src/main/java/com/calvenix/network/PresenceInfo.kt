package com.calvenix.network

/** Whether a contact is online, and when it was last seen (server text, null when unknown). */
data class PresenceInfo(
    val online: Boolean,
    val lastSeen: String? = null,
)
