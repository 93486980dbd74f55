/*
 * Broadcasts MQTT events through a SharedFlow with no replay and 64 buffered slots, discarding the
 * oldest event when full. Both emit paths drop an IncomingCall whose callId was seen within 30
 * seconds; other events pass straight through. checkAndMarkCall shares the same map, so marking a
 * callId there also suppresses a later IncomingCall with it, and vice versa.
 */
package com.calvenix.app.service

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object MqttEventBus {
    private val _events = MutableSharedFlow<MqttEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<MqttEvent> = _events.asSharedFlow()

    // Dedup: callId -> time it was first seen.
    private val recentCalls = ConcurrentHashMap<Int, Long>()
    /**
     * Stale entries are purged only during an IncomingCall check or checkAndMarkCall.
     */
    private const val DEDUP_TTL_MS = 30_000L

    suspend fun emit(event: MqttEvent) {
        if (isDuplicate(event)) {
            CallFlowLogger.log("EventBus", "emit", "DUPLICATE dropped: ${event::class.simpleName}")
            return
        }
        CallFlowLogger.log("EventBus", "emit", "EMITTING: ${event::class.simpleName}", "detail" to event.toString().take(200))
        _events.emit(event)
    }

    fun tryEmit(event: MqttEvent): Boolean {
        if (isDuplicate(event)) {
            CallFlowLogger.log("EventBus", "tryEmit", "DUPLICATE dropped: ${event::class.simpleName}")
            return false
        }
        CallFlowLogger.log("EventBus", "tryEmit", "EMITTING: ${event::class.simpleName}", "detail" to event.toString().take(200))
        // With DROP_OLDEST the buffer never rejects, so false comes only from the duplicate check.
        return _events.tryEmit(event)
    }

    private fun isDuplicate(event: MqttEvent): Boolean {
        if (event !is MqttEvent.IncomingCall) return false
        val now = System.currentTimeMillis()
        // Purge stale entries
        recentCalls.entries.removeIf { (_, ts) -> now - ts > DEDUP_TTL_MS }
        // putIfAbsent keeps the first-seen time: seen at 0 and again at 20,000 ms, the entry still
        // expires after 30,000 ms.
        val prev = recentCalls.putIfAbsent(event.callId, now)
        return prev != null
    }

    /** Mark a callId as handled. Returns true if it was not already marked. */
    fun checkAndMarkCall(callId: Int): Boolean {
        // Such ids are never stored, so each is reported as new.
        if (callId <= 0) return true // invalid callIds: always allow
        val now = System.currentTimeMillis()
        recentCalls.entries.removeIf { (_, ts) -> now - ts > DEDUP_TTL_MS }
        return recentCalls.putIfAbsent(callId, now) == null
    }
}
