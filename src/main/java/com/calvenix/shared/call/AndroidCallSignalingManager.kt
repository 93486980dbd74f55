package com.calvenix.shared.call

import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Singleton call signaling manager for Android.
 * Holds transient call data (SDP offers, room names) in memory only.
 */
class AndroidCallSignalingManager : CallSignalingManager {

    companion object {
        val shared = AndroidCallSignalingManager()
    }

    /**
     * replay = 1 hands the latest call to a collector that subscribes later; the extra buffer lets
     * tryEmit succeed without suspending while collectors lag.
     */
    private val _incomingCalls = MutableSharedFlow<IncomingCallEvent>(replay = 1, extraBufferCapacity = 4)
    override val incomingCalls: SharedFlow<IncomingCallEvent> = _incomingCalls.asSharedFlow()

    /** Token passed to [initialize], kept in memory only. */
    private var token: String = ""
    private var profileId: Int = 0

    // All call data below is in-memory only, never persisted to disk
    @Volatile
    var activeRoom: String? = null

    @Volatile
    var activeCallId: Int? = null

    @Volatile
    var activeSdpOffer: String? = null

    @Volatile
    var activeSdpAnswer: String? = null

    override fun initialize(profileId: Int, token: String) {
        this.profileId = profileId
        this.token = token
    }

    override fun shutdown() {
        wipeCallData()
    }

    override fun wipeCallData() {
        activeRoom = null
        activeCallId = null
        activeSdpOffer = null
        activeSdpAnswer = null
    }

    /**
     * Stores the event as the active call and publishes it to [incomingCalls].
     */
    fun emitCallEvent(event: IncomingCallEvent) {
        Log.d("CallSignaling", "emitCallEvent: callId=${event.callId}, room=${event.room}, caller=${event.callerName}")
        // Fields are set before publishing, so a collector reacting to the event already sees this
        // call's room, id and offer.
        activeRoom = event.room
        activeCallId = event.callId
        activeSdpOffer = event.sdpOffer
        // tryEmit never suspends; false means the buffer is full of unconsumed events.
        val success = _incomingCalls.tryEmit(event)
        Log.d("CallSignaling", "emitCallEvent tryEmit result=$success, subscribers=${_incomingCalls.subscriptionCount.value}")
    }
}
