package com.calvenix.shared.call

import kotlinx.coroutines.flow.SharedFlow

/**
 * Call signaling manager.
 * Holds transient call data (SDP offers, room names) in memory only.
 */
interface CallSignalingManager {

    /** Subscribe to incoming call events */
    val incomingCalls: SharedFlow<IncomingCallEvent>

    /** Set up call signaling with profileId and token */
    fun initialize(profileId: Int, token: String)

    /** Wipe call data on call end or error */
    fun wipeCallData()

    /** Clean up */
    fun shutdown()
}
