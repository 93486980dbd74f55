/*
 * Tests MessageNotificationManager and UnreadTracker together by calling handleIncomingMessage
 * directly and reading the shadow NotificationManager. Every call uses profile 7, which is also
 * the suffix of the quiet-hours preference keys. Setup resets all the process-wide state these
 * objects touch, so each test starts in the background with no active room, no quiet hours, no
 * notifications and zero unread counts.
 */
package com.calvenix.app.service

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.calvenix.app.CalvenixApplication
import com.calvenix.crypto.SecureStorageManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageNotificationManagerTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each check reads the current list.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    @Before
    fun freshState() {
        // Clears any active room set by an earlier test.
        MessageNotificationManager.activeRoom = null
        // A process starts in the background; other tests' activities leave this static set.
        CalvenixApplication::class.java.getDeclaredField("isInForeground").apply { isAccessible = true }.setBoolean(null, false)
        // The secure prefs are cached process-wide, so one test's quiet hours would reach the next.
        SecureStorageManager(app).getSharedPreferences().edit().clear().commit()
        // Cancels notifications left posted by an earlier test.
        MessageNotificationManager.cancelAll(app)
        // Seeding with an empty map leaves every room's unread count at zero.
        UnreadTracker.seed(emptyMap())
    }

    private fun incoming(room: String, guid: String, sender: String = "Alice", type: String = "image") =
        MessageNotificationManager.handleIncomingMessage(app, 1L, guid, room, sender, type, 7)

    @Test
    fun backgroundMessageIsNotifiedWithSenderAndPreviewAndCountedUntilRead() {
        incoming("room-a", "bg-1")
        incoming("room-a", "bg-1") // the same message delivered again (FCM and MQTT)

        // The repeated message id is posted once and counted once.
        assertEquals(1, posted.size)
        val line = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted[0])!!.messages.single()
        assertEquals("Alice", line.person?.name?.toString())
        // An image message's preview begins with a camera symbol rather than text.
        assertTrue(line.text.toString(), line.text.toString().startsWith("📷"))
        assertEquals(1, UnreadTracker.total)

        // markRead lowers the count and cancelForRoom removes the notification; the test needs
        // both calls, one for each effect.
        UnreadTracker.markRead("room-a")
        MessageNotificationManager.cancelForRoom(app, "room-a")
        assertEquals(0, UnreadTracker.total)
        assertEquals(0, posted.size)
    }

    @Test
    fun quietHoursSilenceTheNotificationButStillCountIt() {
        val c = Calendar.getInstance()
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        // The quiet window runs from an hour before now to an hour after, so now falls inside it.
        // hm wraps minutes around the day: at 00:30, now is 30, so the window starts at (30 - 60 +
        // 1440) % 1440 = 1410, which is 23:30.
        fun hm(min: Int) = "%02d:%02d".format((min + 1440) % 1440 / 60, (min + 1440) % 1440 % 60)
        // The keys end in the profile id 7 that incoming passes.
        SecureStorageManager(app).getSharedPreferences().edit()
            .putBoolean("push_quiet_enabled_7", true)
            .putString("push_quiet_from_7", hm(now - 60))
            .putString("push_quiet_to_7", hm(now + 60))
            .commit()

        incoming("room-q", "quiet-1")

        // Inside quiet hours nothing is posted, but the message is still counted.
        assertEquals(0, posted.size)
        assertEquals(1, UnreadTracker.total)
    }

    @Test
    fun cancelAllRemovesEveryPostedRoomNotification() {
        incoming("room-b", "all-1", "Bob")
        incoming("room-c", "all-2", "Cleo")
        // Each room gets its own notification.
        assertEquals(2, posted.size)

        MessageNotificationManager.cancelAll(app)

        assertEquals(0, posted.size)
    }
}
