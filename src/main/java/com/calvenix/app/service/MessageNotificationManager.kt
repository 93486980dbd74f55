package com.calvenix.app.service

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.calvenix.app.MainActivity
import com.calvenix.app.R
import com.calvenix.app.SessionManager
import com.calvenix.app.CalvenixApplication
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixLogger
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

object MessageNotificationManager {

    private const val TAG = "MsgNotifMgr"

    // Logs to logcat and to CalvenixLogger; logger failures are ignored.
    private fun zlog(msg: String) {
        Log.d(TAG, msg)
        try { CalvenixLogger.i("MsgNotif", msg) } catch (_: Throwable) {}
    }
    private const val MSG_CHANNEL_BASE = "calvenix_msg_v2"
    private const val CHANNEL_NAME = "Messages"
    private const val GROUP_KEY = "com.calvenix.app.MESSAGES"
    private const val SUMMARY_NOTIFICATION_ID = 8000
    private const val DEDUP_TTL_MS = 60_000L

    /**
     * Null means no room is open. Volatile because it is written and read from different threads.
     */
    @Volatile
    var activeRoom: String? = null

    private val recentMessages = ConcurrentHashMap<String, Long>()

    private data class NotifLine(val ts: Long, val sender: String, val text: String)
    private const val MAX_NOTIF_LINES = 8
    private const val SOUND_DEBOUNCE_MS = 3000L
    @Volatile private var lastSoundAtMs: Long = 0L

    /** True ⇒ caller may schedule the single per-burst sound. */
    private fun consumeSoundSlot(): Boolean {
        val now = System.currentTimeMillis()
        // lastSoundAtMs starts at 0, so the first call always wins. Later calls win only when
        // strictly more than 3000 ms have passed.
        if (now - lastSoundAtMs > SOUND_DEBOUNCE_MS) {
            lastSoundAtMs = now
            return true
        }
        return false
    }

    // Conversation history per room for MessagingStyle, capped at MAX_NOTIF_LINES.
    private val roomMessages = ConcurrentHashMap<String, ArrayDeque<NotifLine>>()

    /**
     * Single entry point for incoming new-message signals.
     * Decides: dedup, badge increment, then dispatch to either the in-app
     * banner (foreground) or a system notification (background).
     *
     * @param recipientProfileId Inbox owner profile; when null the active
     *   (or last logged-in) profile is used.
     */
    fun handleIncomingMessage(
        context: Context,
        messageId: Long,
        messageGuid: String?,
        room: String,
        senderName: String,
        messageType: String?,
        recipientProfileId: Int? = null
    ) {
        // activeProfileId may return -1, in which case every per-profile pref read falls back to
        // its default.
        val profileId = recipientProfileId ?: activeProfileId(context)
        // App lock from InactivityTracker; the keyguard state is checked separately for background
        // posts.
        val locked = InactivityTracker.isLocked.value

        // Dedup by messageGuid if present, else fall back to messageId.
        val dedupKey = messageGuid?.takeIf { it.isNotEmpty() } ?: "id:$messageId"
        zlog("INCOMING room=$room id=$messageId guid=${messageGuid ?: "-"} " +
            "type=${messageType ?: "-"} pid=$profileId fg=${CalvenixApplication.isInForeground} " +
            "locked=$locked activeRoom=${activeRoom ?: "-"} muted=${ContactNameCache.isMuted(room)}")
        // Runs before the active-room check, so a message seen while its room is open still claims
        // its key and a redelivery within the TTL is dropped.
        if (isDuplicate(dedupKey)) {
            zlog("→ DEDUP drop $dedupKey (already shown within ${DEDUP_TTL_MS}ms) — NO notif")
            return
        }

        // Nothing at all while the user is viewing this room unlocked in the
        // foreground; otherwise the unread badge is bumped even when no
        // notification ends up being shown.
        if (MessageNotificationManager.activeRoom == room && !locked &&
            CalvenixApplication.isInForeground) {
            zlog("→ activeRoom==$room & unlocked & FOREGROUND (user viewing) — NO notif, badge only")
            return
        }
        // Counted before the mute and quiet-hours checks, so muted rooms still raise the badge.
        UnreadTracker.increment(room)
        Log.d(TAG, "Unread incremented for $room → total=${UnreadTracker.total}")

        // Mute, quiet hours and mute-all suppress both system notif and in-app banner.
        if (ContactNameCache.isMuted(room) || suppressGlobally(context, profileId)) {
            zlog("→ muted(${ContactNameCache.isMuted(room)})/quiet-or-muteAll(" +
                "${suppressGlobally(context, profileId)}) for $room — NO notif, badge only")
            return
        }

        if (CalvenixApplication.isInForeground) {
            // Foreground (locked or not): the in-app banner is the only
            // channel, shown only if the per-profile banner toggle is on.
            // While locked the banner hides the message preview.
            if (inAppBannerEnabled(context, profileId)) {
                // The app lock forces "none" so the banner never shows message content.
                val previewMode = if (locked) "none" else previewSetting(context, profileId)
                val display = NotificationContent.build(
                    context, previewMode, "calvenix",
                    senderName, messageType, null
                )
                InAppBanner.show(display.title, display.body, room, profileId)
                if (consumeSoundSlot()) { zlog("playing INCOMING sound (foreground in-app banner)"); CalvenixSoundPlayer.play(context, "sound_incoming", "snd_05msgreceive") }
            }
            zlog("→ FOREGROUND (locked=$locked) — in-app banner only (enabled=${inAppBannerEnabled(context, profileId)}), no system notif")
            return
        }

        // Backgrounded — system notification, gated by the lock state:
        // locked → ctrl_notif_locked_PID, unlocked → ctrl_notif_inapp_PID.
        val deviceLocked = try {
            (context.getSystemService(Context.KEYGUARD_SERVICE)
                as KeyguardManager).isKeyguardLocked
        } catch (_: Throwable) { false }
        // deviceLocked is the keyguard, not the app lock. If the keyguard query throws, the
        // unlocked toggle applies.
        val allowed = if (deviceLocked) {
            pushPrefs(context).getBoolean("ctrl_notif_locked_$profileId", true)
        } else {
            pushPrefs(context).getBoolean("ctrl_notif_inapp_$profileId", true)
        }
        if (!allowed) {
            zlog("→ BACKGROUND but 'Show notifications' OFF (locked=$deviceLocked) — badge only, NO notif")
            return
        }

        zlog("→ BACKGROUND — calling showNotification for room=$room")
        showNotification(context, room, senderName, messageType, profileId, messageId)
    }

    /**
     * Per-profile push_mute_until_PID (mute-all) + quiet hours. Pure data
     * reads; no behavior change when the controls were never touched.
     */
    private fun suppressGlobally(context: Context, pid: Int): Boolean {
        val sp = pushPrefs(context)
        // Epoch-millis deadline; the default 0 means never muted.
        if (sp.getLong("push_mute_until_$pid", 0L) > System.currentTimeMillis()) return true
        if (sp.getBoolean("push_quiet_enabled_$pid", false)) {
            val from = sp.getString("push_quiet_from_$pid", "22:00") ?: "22:00"
            val to = sp.getString("push_quiet_to_$pid", "07:00") ?: "07:00"
            // Uses the device's local time zone and clock.
            val c = Calendar.getInstance()
            val nowMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
            if (withinQuietHours(nowMin, from, to)) return true
        }
        return false
    }

    /**
     * True iff [nowMin] lies inside the HH:mm window; handles midnight wrap
     * (e.g. 22:00→07:00). Fail-closed to false on malformed input so a bad
     * pref never silently swallows notifications.
     */
    internal fun withinQuietHours(nowMin: Int, from: String, to: String): Boolean {
        val f = parseHm(from); val t = parseHm(to)
        // Unparseable bounds or an empty window (from == to) never suppress.
        if (f < 0 || t < 0 || f == t) return false
        // Same-day window is [f, t); a wrapping window covers f to midnight plus midnight to t.
        // With 22:00→07:00 (1320→420), 23:30 (1410) is inside and 12:00 (720) is not.
        return if (f < t) (nowMin in f until t) else (nowMin >= f || nowMin < t)
    }

    // Minutes since midnight for "HH:mm", or -1 if malformed.
    private fun parseHm(s: String): Int {
        val p = s.split(":")
        // Parts beyond the second are ignored: "10:00:00" gives 600. "24:00" and "7" give -1.
        val h = p.getOrNull(0)?.toIntOrNull() ?: return -1
        val m = p.getOrNull(1)?.toIntOrNull() ?: return -1
        if (h !in 0..23 || m !in 0..59) return -1
        return h * 60 + m
    }

    private fun isDuplicate(key: String): Boolean {
        val now = System.currentTimeMillis()
        // Expired keys are swept on every call. The stored time is the first sighting, so repeats
        // do not extend the window.
        recentMessages.entries.removeIf { now - it.value > DEDUP_TTL_MS }
        // True only if the key was already present within the last DEDUP_TTL_MS.
        return recentMessages.putIfAbsent(key, now) != null
    }

    private fun showNotification(
        context: Context,
        room: String,
        senderName: String,
        messageType: String?,
        pid: Int,
        messageId: Long
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = ensureChannel(context, nm, pid)

        val display = NotificationContent.build(
            context,
            previewSetting(context, pid),
            "calvenix",
            senderName,
            messageType,
            null
        )

        // Sound at most once per debounce window.
        val shouldSound = consumeSoundSlot()
        // Builder priority and channel importance are both derived from the same pref; the builder
        // value matters only where channels do not exist.
        val priority = priorityHigh(context, pid)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("room", room)
            putExtra("open_chat", true)
            putExtra("profileId", pid)
        }
        // Request code per room so each chat keeps its own content intent.
        val pi = PendingIntent.getActivity(
            context, room.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build MessagingStyle with conversation history for this room.
        val historyDeque = roomMessages.getOrPut(room) { ArrayDeque() }
        // Concurrent callers share the deque, so it is mutated under its own lock. A copy is
        // returned so the style is built outside it.
        val lines = synchronized(historyDeque) {
            // Stores the already-rendered title and body, so the preview setting in force at
            // arrival applies to each history line.
            historyDeque.addLast(NotifLine(System.currentTimeMillis(), display.title, display.body))
            // Keeps the newest MAX_NOTIF_LINES; a ninth message drops the oldest.
            while (historyDeque.size > MAX_NOTIF_LINES) historyDeque.removeFirst()
            historyDeque.toList()
        }
        val selfPerson = Person.Builder().setName("Me").build()
        val msgStyle = NotificationCompat.MessagingStyle(selfPerson)
        for (ln in lines) {
            msgStyle.addMessage(ln.text, ln.ts,
                Person.Builder().setName(ln.sender).build())
        }

        // Masking the sign bit keeps the id non-negative, e.g. a hash of -5 becomes 2147483643.
        // One id per room, so each post replaces that room's previous notification. cancelForRoom
        // must use the same formula.
        val notifId = (room.hashCode() and 0x7FFFFFFF)
        // Sound is decided per post by the debounce slot, not by the channel alone; a silent post
        // still updates the notification.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setStyle(msgStyle)
            .setAutoCancel(true)
            .setPriority(if (priority) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(false)
            .setSilent(!shouldSound)
            .setContentIntent(pi)
        // No setGroup/setGroupSummary: each room gets its own standalone
        // notification.
        nm.notify(notifId, builder.build())
        zlog("✓ POSTED MessagingStyle id=$notifId (room=$room msgId=$messageId " +
            "lines=${lines.size}) channel=$channelId sound=$shouldSound highPrio=$priority")
    }

    private fun ensureChannel(context: Context, nm: NotificationManager, pid: Int): String {
        val soundName = CalvenixSoundPlayer.incomingChannelSound(context)
        val priority = priorityHigh(context, pid)
        val vibrate = vibrateOn(context, pid)
        // "none" is spelled "silent" in the channel id.
        val soundKey = if (soundName == "none") "silent" else soundName
        // Channel sound, importance and vibration cannot be changed once a channel exists, so
        // every combination gets its own id, e.g. "calvenix_msg_v2_silent_h_nv". Changing any of
        // these prefs yields a new channel.
        val channelId = "${MSG_CHANNEL_BASE}_${soundKey}_${if (priority) "h" else "n"}_${if (vibrate) "v" else "nv"}"
        val importance = if (priority) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT

        if (nm.getNotificationChannel(channelId) == null) {
            // Only the current message channel survives: every other "calvenix_msg_" channel is
            // deleted before the new one is created.
            val stale = nm.notificationChannels.filter { it.id.startsWith("calvenix_msg_") && it.id != channelId }
            stale.forEach { runCatching { nm.deleteNotificationChannel(it.id) } }
            val channel = NotificationChannel(channelId, CHANNEL_NAME, importance).apply {
                description = CalvenixLocaleManager.getZString(context, "NOTIF_CH_MSG_DESC", "Calvenix encrypted messages")
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableVibration(vibrate)
            }
            if (soundName == "none") {
                channel.setSound(null, null)
            } else {
                // getIdentifier returns 0 for an unknown name; the channel then keeps its default
                // sound.
                val resId = context.resources.getIdentifier(soundName, "raw", context.packageName)
                if (resId != 0) {
                    val uri = Uri.parse("android.resource://${context.packageName}/$resId")
                    val audioAttrs = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    channel.setSound(uri, audioAttrs)
                }
            }
            nm.createNotificationChannel(channel)
        }
        return channelId
    }

    /**
     * -1 when no active account exists and reading the last profile id throws.
     */
    private fun activeProfileId(context: Context): Int {
        return SessionManager.activeAccount?.profileid
            ?: runCatching { SecureStorageManager(context).getLastLoggedInProfileId() }.getOrDefault(-1)
    }

    private fun pushPrefs(context: Context): SharedPreferences =
        SecureStorageManager(context).getSharedPreferences()

    private fun previewSetting(context: Context, pid: Int): String =
        pushPrefs(context).getString("push_preview_$pid", "full") ?: "full"

    private fun priorityHigh(context: Context, pid: Int): Boolean =
        (pushPrefs(context).getString("push_priority_$pid", "high") ?: "high") == "high"

    private fun vibrateOn(context: Context, pid: Int): Boolean =
        pushPrefs(context).getBoolean("push_vibrate_$pid", true)

    /**
     * Per-profile in-app banner toggle. Default ON; when OFF, no foreground
     * banner is shown for this profile.
     */
    private fun inAppBannerEnabled(context: Context, pid: Int): Boolean =
        pushPrefs(context).getBoolean("push_inapp_banner_$pid", true)

    /**
     * Drops all conversation history used for MessagingStyle rendering and
     * cancels every room's notification. The next incoming message will start
     * a fresh stack.
     */
    fun cancelAll(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each posted room has a history entry; its notification id is the one showNotification uses.
        roomMessages.keys.forEach { nm.cancel(it.hashCode() and 0x7FFFFFFF) }
        // Clears history for every room, so each room's next notification starts with one line.
        roomMessages.clear()
        nm.cancel(SUMMARY_NOTIFICATION_ID)
    }

    /**
     * Cancels the per-room notification and drops its history. The unread
     * count is not touched here.
     */
    fun cancelForRoom(context: Context, room: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only history and the posted notification are removed; unread counts stay as they are.
        roomMessages.remove(room)
        // Must match the id formula used when posting.
        nm.cancel((room.hashCode() and 0x7FFFFFFF))
    }

}
