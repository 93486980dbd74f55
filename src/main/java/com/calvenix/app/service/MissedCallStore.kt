/*
 * Keeps a per-profile history of missed calls as a JSON array string under a profile-specific key
 * in the preferences from SecureStorageManager. record and delete each load the array, build a new
 * one and write it back, then increment the changes counter so collectors can re-read through list
 * or count. Reads fall back to empty results: load returns an empty array when the key is absent
 * or the text fails to parse, and list and count wrap their work in runCatching.
 */
package com.calvenix.app.service

import android.content.Context
import android.content.SharedPreferences

import com.calvenix.crypto.SecureStorageManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store for missed calls, kept as a JSON list in the secure prefs, one bucket per profile
 * (80 entries max).
 */
object MissedCallStore {

    /**
     * Cap on stored entries per profile; record stops copying older entries once the new array
     * reaches it.
     */
    private const val MAX = 80

    object Reason {
        const val CANCELLED = "cancelled"
        const val DECLINED  = "declined"
        const val NO_ANSWER = "no_answer"
        const val BLOCKED   = "blocked"
    }

    data class MissedCall(
        val callId: Int,
        val room: String,
        val name: String,
        val callerId: Int,
        val timestamp: Long,
        val reason: String,
        val video: Boolean
    )

    /**
     * Incremented after each successful write; the number itself carries no meaning beyond
     * signalling a change.
     */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes

    private fun prefs(ctx: Context): SharedPreferences =
        SecureStorageManager(ctx).getSharedPreferences()

    private fun key(profileId: Int) = "missed_calls_$profileId"

    /**
     * Prepend a missed call entry. A `callId` of 0 means unknown; such entries are never
     * de-duplicated against older ones.
     */
    fun record(ctx: Context, profileId: Int, callId: Int, room: String,
               callerId: Int, reason: String, video: Boolean) {
        // Any failure, such as a stored element that is not an object, is swallowed and nothing is
        // written.
        runCatching {
            // An unknown room gives an empty name rather than failing the record.
            val name = ContactNameCache.getName(room) ?: ""
            val arr = load(ctx, profileId)

            // Prepend newest, drop oldest beyond MAX.
            val out = JSONArray()
            val entry = JSONObject().apply {
                put("callId", callId)
                put("room", room)
                put("name", name)
                put("callerId", callerId)
                // The stored time is when record runs, and delete needs this exact value to remove
                // the entry.
                put("ts", System.currentTimeMillis())
                put("reason", reason)
                put("video", video)
            }
            out.put(entry)
            for (i in 0 until arr.length()) {
                // Example: with 80 stored and a new callId, the new entry plus 79 old ones are
                // kept and the oldest is dropped; each skipped duplicate leaves room for one more
                // old entry.
                if (out.length() >= MAX) break
                val obj = arr.getJSONObject(i)
                // De-dup by callId so the same call is not listed twice.
                val sameCallId = callId != 0 && obj.optInt("callId") == callId
                if (!sameCallId) out.put(obj)
            }
            prefs(ctx).edit().putString(key(profileId), out.toString()).apply()
            bump()
        }
    }

    fun list(ctx: Context, profileId: Int): List<MissedCall> = runCatching {
        val arr = load(ctx, profileId)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The opt accessors turn missing fields into 0, empty string or false instead of
            // throwing.
            MissedCall(
                callId   = o.optInt("callId"),
                room     = o.optString("room"),
                name     = o.optString("name"),
                callerId = o.optInt("callerId"),
                timestamp= o.optLong("ts"),
                reason   = o.optString("reason"),
                video    = o.optBoolean("video")
            )
        }
    }.getOrDefault(emptyList())

    fun count(ctx: Context, profileId: Int): Int =
        runCatching { load(ctx, profileId).length() }.getOrDefault(0)

    /** Remove the entry matching both callId and timestamp. */
    fun delete(ctx: Context, profileId: Int, callId: Int, timestamp: Long) {
        runCatching {
            val arr = load(ctx, profileId)
            val out = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val matchId = o.optInt("callId") == callId
                val matchTs = o.optLong("ts") == timestamp
                // Requiring both fields to match lets entries that share a callId, including
                // unknown ids of 0, be removed one at a time.
                if (!(matchId && matchTs)) out.put(o)
            }
            prefs(ctx).edit().putString(key(profileId), out.toString()).apply()
            bump()
        }
    }

    fun clearAll(ctx: Context, profileId: Int) {
        // Removing the whole key makes load return an empty array for this profile afterwards.
        prefs(ctx).edit().remove(key(profileId)).apply()
        bump()
    }

    private fun bump() { _changes.value = _changes.value + 1 }

    private fun load(ctx: Context, profileId: Int): JSONArray {
        // A missing key and unparseable text both give an empty array, so readers see no entries
        // rather than an error.
        val raw = prefs(ctx).getString(key(profileId), null) ?: return JSONArray()
        return runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    }
}
