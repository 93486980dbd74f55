package com.calvenix.app.service

import com.calvenix.network.CalvenixContact
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of contact info for notifications.
 * Keyed by room name to return full CalvenixContact objects.
 */
object ContactNameCache {
    /**
     * Concurrent maps, so lookups and writes from different threads need no outside lock.
     */
    private val roomToContact = ConcurrentHashMap<String, CalvenixContact>()
    /** Server-provided names, used when the contact is not in the cache. */
    private val serverNames = ConcurrentHashMap<String, String>()

    /** Store server-provided name for a room; placeholder "User ..." names are ignored. */
    fun putServerName(room: String, name: String) {
        // Blank rooms or names are dropped, and placeholders such as "User 42" are never stored,
        // so an earlier real name for the room stays.
        if (room.isNotEmpty() && name.isNotEmpty() && !name.startsWith("User ")) {
            serverNames[room] = name
        }
    }

    /** Add or update a single contact */
    fun put(contact: CalvenixContact) {
        // Contacts without a room are not cached; a later put for the same room replaces the
        // earlier contact.
        if (contact.room.isNotEmpty()) {
            roomToContact[contact.room] = contact
        }
    }

    /** Add or update multiple contacts */
    fun putAll(contacts: List<CalvenixContact>) {
        // Duplicate rooms in the list resolve to the last one. Readers may see a partly applied
        // batch.
        contacts.forEach { put(it) }
    }

    /** Get contact for a room. Returns null if not found. */
    fun getContact(room: String): CalvenixContact? = roomToContact[room]

    /** Get display name for a room. Returns null if not found. */
    fun getName(room: String): String? =
        roomToContact[room]?.displayName?.takeIf { it.isNotEmpty() }
            ?: serverNames[room]

    /** Get display name, or fallback if not found */
    fun getNameOrDefault(room: String, default: String = "New message"): String =
        getName(room) ?: default

    /** Get profile photo URL for a room */
    fun getPhotoUrl(room: String): String? = roomToContact[room]?.contactPhotoUrl

    /** Check if notifications are muted for this room */
    fun isMuted(room: String): Boolean = roomToContact[room]?.muteNotifications ?: false

    /** Check if contact is blocked (status_code 'B') */
    fun isBlocked(room: String): Boolean =
        roomToContact[room]?.statusCode == "B"

    /** Clear cached contacts; server-provided names are kept. */
    fun clear() {
        // getName can still answer from server names after this until contacts are re-added.
        roomToContact.clear()
    }
}
