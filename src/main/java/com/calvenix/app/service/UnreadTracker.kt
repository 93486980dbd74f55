package com.calvenix.app.service

import androidx.compose.runtime.mutableStateMapOf

/**
 * Unread message counts per room, as Compose state so badges recompose. Seeded from the
 * server's per-contact counts, raised by incoming messages, cleared when a chat is read.
 */
object UnreadTracker {
    private val counts = mutableStateMapOf<String, Int>()

    /** Sum over all rooms. */
    val total: Int
        get() = counts.values.sum()

    /** The unread count of one room. */
    fun count(room: String): Int = counts[room] ?: 0

    fun increment(room: String) {
        counts[room] = (counts[room] ?: 0) + 1
    }

    fun markRead(room: String) {
        counts.remove(room)
    }

    /** Replaces every count with the server-reported ones (room to unread count). */
    fun seed(unread: Map<String, Int>) {
        counts.clear()
        unread.forEach { (room, n) -> if (n > 0) counts[room] = n }
    }
}
