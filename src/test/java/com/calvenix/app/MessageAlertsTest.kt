/*
 * Drives the whole app through Robolectric against a live test server and MQTT broker to check how
 * a message from a contact is shown to the user. Setup registers two new users and makes them
 * contacts. It stores the first user's account, then boots MainActivity and waits until the hub
 * lists the contact and the MQTT link is connected. Each test then has the second user send a
 * message through the API client. Background tests pause and stop the activity and read
 * notifications from the shadow NotificationManager; foreground tests look for the in-app banner
 * or the card badge. UnreadTracker, InAppBanner, MqttConnectionManager and SessionManager keep
 * their state for the whole process, so teardown disconnects, clears the account and empties the
 * content.
 */
package com.calvenix.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.app.NotificationCompat
import com.calvenix.app.service.InAppBanner
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.service.UnreadTracker
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixAuthResponse
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.ConnectionState
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.makeContacts
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A message from a contact, sent through the server stand-in and the broker, while the app runs
 * from MainActivity on the hub: a notification in the background, the in-app banner in the
 * foreground, either opening the chat, and the unread count.
 */
@RunWith(RobolectricTestRunner::class)
class MessageAlertsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = SecureStorageManager(app)
    private val client = CalvenixApiClient()
    /**
     * A getter, so every check reads the shadow manager's current list rather than a list captured
     * earlier.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
    private lateinit var me: CalvenixAuthResponse
    private lateinit var other: CalvenixAuthResponse
    private lateinit var room: String
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var screen: ComposeDriver

    private fun register(name: String): CalvenixAuthResponse = runBlocking {
        // The nanosecond suffix, kept under nine digits, gives each call a new username, so
        // repeated runs against the same server register fresh accounts.
        client.registerUser("$name${System.nanoTime() % 1_000_000_000}", "pw-$name", "ch", "normal").getOrThrow()
    }

    /** Two contacts; the app runs for the first, stored under a PIN with the lock opted out, on the hub. */
    @Before
    fun hubWithAContact() {
        // With a zero animator scale, animations have no duration to wait out, so screen text
        // settles within the short looper idles used below.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The secure preferences outlive a single test in this process, so accounts and flags
        // stored by an earlier test are wiped first.
        storage.getSharedPreferences().edit().clear().commit()
        // Clears InactivityTracker's process-wide state, which an earlier test may have left
        // behind.
        InactivityTracker.reset()
        me = register("me")
        other = register("other")
        // makeContacts returns the id of the room the two users share; otherSends posts into that
        // room.
        room = makeContacts(me.tokenuuid, me.profileid, other.tokenuuid)
        val pid = me.profileid!!
        // The password is encrypted with the profile id before the account is saved under the PIN.
        storage.saveAccount("4821", AccountData(me.username!!, MessageCrypto.encryptPassword("pw-me", pid), "", me.tokenuuid, pid))
        storage.setLastLoggedInProfileId(pid)
        storage.setNeverAskAgain(pid, true)
        SessionManager.init(app)
        // init runs its own startup check; that check must finish before retryStartupCheck starts
        // another one ahead of building the activity.
        waitFor("the first start check") { !SessionManager.isChecking.value }
        SessionManager.retryStartupCheck(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = ComposeDriver(controller.get()).apply { layOut = true }
        // Waits for both the contact's name on screen and a connected MQTT link, since every test
        // expects its message to arrive through the broker.
        waitFor("the hub lists the contact, linked") {
            screen.hasText(other.username!!) && MqttConnectionManager.connectionState.value == ConnectionState.CONNECTED
        }
        // The real sleeps let broker I/O on other threads move forward, and each idle runs
        // whatever main-looper work that I/O posts.
        repeat(10) { Thread.sleep(100); idle() } // the room's subscription reaches the broker
    }

    @After
    fun signedOut() {
        MqttConnectionManager.disconnect()
        SessionManager.setActiveAccount(null)
        // Setting empty content drops the app's composition before the next test builds a new
        // activity.
        controller.get().setContent {}
        // These idles run the main-looper work that the teardown steps posted.
        repeat(3) { Thread.sleep(100); idle() }
    }

    /**
     * Advances the paused main looper by one 16 ms frame and runs the tasks that fall due within
     * it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds of wall time, because the server and broker answer on real
        // threads; each round idles the looper and then sleeps 20 ms.
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        // done() is asserted one last time, so a timeout fails with the description. Once the
        // driver exists, the failure message also lists the texts on screen; the setup check runs
        // before screen is assigned, hence the isInitialized test.
        assertTrue(what + (if (::screen.isInitialized) "; on screen: ${screen.texts()}" else ""), done())
    }

    /**
     * getOrThrow fails the test at once if the server rejects the send.
     */
    private fun otherSends(text: String) = runBlocking { client.sendMessage(other.tokenuuid!!, room, text).getOrThrow() }

    /**
     * Takes the newest line of the notification's MessagingStyle; the !! fails the test if the
     * notification has no such style.
     */
    private fun notifiedLine(n: Notification) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.last()

    @Test
    fun messageInTheBackgroundIsNotifiedWithSenderAndPreviewAndCounted() {
        // Pausing and then stopping moves the activity to the background, the state in which a
        // system notification is expected.
        controller.pause().stop()
        otherSends("hello")
        waitFor("the notification") { posted.isNotEmpty() }
        val line = notifiedLine(posted.single())
        assertEquals(other.username, line.person?.name?.toString())
        // The preview is a generic line, not the sent text.
        assertEquals("New message", line.text.toString())
        assertEquals(1, UnreadTracker.total)
    }

    @Test
    fun tappingTheNotificationOpensTheChatAndClearsTheCount() {
        controller.pause().stop()
        otherSends("hello")
        waitFor("the notification") { posted.isNotEmpty() }
        // savedIntent is the Intent wrapped by the notification's PendingIntent. Delivering it
        // through newIntent and then restarting the activity replays the user's tap.
        val tap = shadowOf(posted.single().contentIntent).savedIntent
        controller.newIntent(tap).restart().resume()
        // The "Clear chat" text is taken as the sign that the chat screen is showing.
        waitFor("the chat opens") { screen.hasText("Clear chat") }
        // Opening the chat must both zero the unread count and cancel the posted notification.
        waitFor("the message is read") { UnreadTracker.total == 0 && posted.isEmpty() }
    }

    @Test
    fun messageInTheForegroundShowsTheBannerThatOpensTheChat() {
        // The activity is never paused here, so the app stays in the foreground.
        otherSends("hello")
        waitFor("the banner") { InAppBanner.current != null && screen.hasText("New message") }
        assertEquals(other.username, InAppBanner.current!!.title)
        assertEquals(1, UnreadTracker.total)
        // In the foreground, the banner replaces the system notification.
        assertTrue(posted.isEmpty())
        screen.click("New message")
        waitFor("the chat opens") { screen.hasText("Clear chat") }
        waitFor("the message is read") { UnreadTracker.total == 0 }
    }

    /** Whether the contact's card in the hub's list shows [badge]; null while no card shows. */
    private fun cardShows(badge: String) = screen.nodes().mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } }
        .firstOrNull { other.username in it }?.contains(badge)

    @Test
    fun liveMessageShowsABadgeOnTheContactCardThatOpeningTheChatClears() {
        // false rather than null also shows that the contact's card is present before anything is
        // sent.
        assertEquals(false, cardShows("1"))
        otherSends("hello")
        waitFor("the badge") { cardShows("1") == true }
        screen.click(other.username!!)
        waitFor("the chat opens") { screen.hasText("Clear chat") }
        // Reading the chat must also reach the server: the loop fetches the contact list until its
        // only contact reports zero unread messages.
        waitFor("the server has it read") { runBlocking { client.getContacts(me.tokenuuid, 50).getOrThrow().contacts.single().unreadCount } == 0 }
        screen.click("Back")
        // The card is checked only once the chat screen has gone, so the hub is showing again.
        waitFor("the card without its badge") { !screen.hasText("Clear chat") && cardShows("1") == false }
    }
}
