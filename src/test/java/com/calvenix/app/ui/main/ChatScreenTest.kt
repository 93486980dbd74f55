/*
 * Drives the chat flow end to end for two freshly registered accounts that are made contacts
 * before every test, with A signed in as the active account. Each test hosts ContactsListScreen in
 * a Robolectric activity, finds and taps elements by their visible text through ComposeDriver, and
 * checks the result twice: on screen, and through the API client as A or as B, decrypting bodies
 * with the room's master key. B acts either through the server or through its own MQTT link.
 * Nothing blocks on the UI directly: waitFor and pause poll by idling the screen and sleeping, and
 * teardown must end the activity before the MQTT link and the active account are cleared.
 */
package com.calvenix.app.ui.main

import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.calvenix.app.SessionManager
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.service.MqttEvent
import com.calvenix.app.service.MqttEventBus
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixAuthResponse
import com.calvenix.network.CalvenixContact
import com.calvenix.network.CalvenixMessage
import com.calvenix.network.getPresence
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.settle
import com.calvenix.testing.makeContacts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat jobs, from the contacts list into ChatScreen, for two accounts that are contacts,
 * against the server stand-in and the broker.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val client = CalvenixApiClient()
    /**
     * Auth responses for the two accounts, replaced in every setup; a is the signed-in side and b
     * the other party.
     */
    private lateinit var a: CalvenixAuthResponse
    private lateinit var b: CalvenixAuthResponse
    /**
     * A's only contact entry, which gives the room and the master key every message is encrypted
     * with.
     */
    private lateinit var contact: CalvenixContact
    private lateinit var screen: ComposeDriver
    /**
     * Null until showList builds an activity, so close can run safely for a test that never showed
     * a screen.
     */
    private var controller: ActivityController<ComponentActivity>? = null
    private val activity get() = controller?.get()

    private fun register(name: String): CalvenixAuthResponse = runBlocking {
        // The nanoTime suffix gives every registration a username of its own, so accounts from
        // earlier tests or runs never clash.
        client.registerUser(username = "$name${System.nanoTime()}", password = "pw-$name", contactHash = "ch",
            profileType = "normal", devicePassword = "pw-$name", cryptoPhrase = "alpha bravo $name").getOrThrow()
    }

    @Before
    fun twoContacts() {
        // A zero animator duration scale lets animated transitions finish at once instead of
        // holding up the polling waits.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Clearing the secure preferences first leaves no stored account from an earlier test.
        SecureStorageManager(app).getSharedPreferences().edit().clear().commit()
        a = register("ann")
        b = register("bob")
        makeContacts(a.tokenuuid, a.profileid, b.tokenuuid)
        // After makeContacts, A's contact list must hold exactly one entry; single() throws on
        // none or more than one, which fails setup.
        contact = runBlocking { client.getContacts(a.tokenuuid, 50).getOrThrow().contacts.single() }
        val account = AccountData(a.username ?: "ann", "pw-ann", "alpha bravo ann", a.tokenuuid, a.profileid, null)
        // The account is both stored and made active, so the screens see A as signed in.
        SecureStorageManager(app).savePasswordOnlyAccount(account)
        SessionManager.setActiveAccount(account)
    }

    @After
    fun close() {
        // The screens leave with the activity, and their last work lands before Robolectric clears the
        // main looper: a Compose dispatch cleared there would stall recomposition for the later tests.
        controller?.pause()?.stop()?.destroy()
        // The MQTT link is shared across tests, so each test drops it and the next one connects
        // anew if it needs it.
        MqttConnectionManager.disconnect()
        settle()
        // Runs last, after the screens have settled, so no late work still finds A active.
        SessionManager.setActiveAccount(null)
    }

    /** Connects A's shared MQTT link as the app does once signed in, so the open chat gets live events. */
    private fun connectAnn() = runBlocking {
        // The !! calls throw if registration returned no token or profile id.
        MqttConnectionManager.ensureConnected(a.username ?: "ann", a.tokenuuid!!, a.profileid!!).getOrThrow()
    }

    /** B's own MQTT link, subscribed to the room. */
    private fun bobLink() = AndroidMqttClient().apply {
        runBlocking {
            initialize("127.0.0.1", 1883)
            connect(b.tokenuuid!!, b.tokenuuid!!, b.profileid).getOrThrow()
            // Subscribing to the room lets B's callbacks see messages and typing sent to it.
            subscribeToRoom(contact.room)
        }
    }

    /** B sends [text] to the room through the server; the message's id. */
    private fun fromBob(text: String): Long = runBlocking {
        // The text is encrypted with the room key before upload, so the server only stores
        // ciphertext; the returned id lets tests compare read marks or delete the message.
        client.sendMessage(b.tokenuuid!!, contact.room, MessageCrypto.encrypt(text, contact.masterKey)!!).getOrThrow().message!!.id
    }

    /** Shows A's contacts list and opens the chat with B from it. */
    private fun openChat() {
        showList()
        tapContact()
    }

    private fun tapContact() {
        // Taps the row by its display name, falling back to the username when the contact has
        // none.
        screen.click(contact.displayName ?: contact.toUsername!!)
        // "Clear chat" only appears in the chat screen, so it serves as the marker that the chat
        // is showing.
        waitFor("the chat opens") { screen.hasText("Clear chat") }
    }

    /** Leaves the chat for the list and opens it again: its messages are loaded anew. */
    private fun reopenChat() {
        screen.click("Back")
        // The marker disappearing shows the chat has closed before the row is tapped again.
        waitFor("the list shows") { !screen.hasText("Clear chat") }
        tapContact()
    }

    private fun showList() {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.apply {
            setContent {
                // A list holding just the one contact, with the signed-in account's token and
                // profile id.
                ContactsListScreen(listOf(contact), {}, a.tokenuuid, a.profileid!!, {}, false, {}, {}, {}, null, {})
            }
        }
        // The topmost window: the chat, or a sheet or dialog shown over it.
        screen = ComposeDriver(activity!!) {
            // WindowManagerGlobal keeps the root views in the order they were added, so the last
            // one in mViews is the newest window.
            val global = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
            @Suppress("UNCHECKED_CAST")
            (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).last()
        }
    }

    /** Lets the screen run for [ms] milliseconds. */
    private fun pause(ms: Long) {
        // Uses the wall clock and sleeps 20 ms between idle calls, so a 1000 ms pause gives the
        // screen about 50 chances to run work.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { screen.idle(); Thread.sleep(20) }
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Ten seconds at most; a condition still false by then fails the test.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            screen.idle()
            Thread.sleep(20)
        }
        // done() is checked once more here, so a condition met on the final pass still counts, and
        // a failure lists the texts on screen.
        assertTrue("$what; on screen: ${screen.texts()}", done())
    }

    private fun send(text: String) {
        // Typing is retried inside the wait because the input may not take text until the chat has
        // settled; Send only appears for non-blank input.
        waitFor("the input takes \"$text\"") { screen.type(text); screen.hasText("Send") }
        screen.click("Send")
        // Sent means three things at once: the input cleared so Send is gone, the bubble shows the
        // text, and the server lists the decrypted text for A.
        waitFor("\"$text\" is sent") { !screen.hasText("Send") && screen.hasText(text) && roomOf(a).any { it.second == text } }
    }

    /** The room's messages as the server lists them for [who], decrypted: id to text. */
    private fun roomOf(who: CalvenixAuthResponse): List<Pair<CalvenixMessage, String>> = runBlocking {
        client.getMessages(who.tokenuuid!!, contact.room).getOrThrow().messages
            .map { it to (runCatching { MessageCrypto.decrypt(it.body, contact.masterKey) }.getOrNull() ?: "") }
    }

    /** A long press on the message bubble that shows [text] opens its actions sheet. */
    private fun longPress(text: String) {
        waitFor("\"$text\" is shown") { screen.hasText(text) }
        // The last matching text node is taken in case the same text shows in more than one node.
        val node = screen.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        val at = node.boundsInWindow.center
        val root = activity!!.window.decorView.rootView
        // Down and up share one down time so they form a single gesture; holding for a second
        // exceeds the long-press timeout.
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        pause(1_000)
        // The up event lands where the down did, so it is not read as a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        waitFor("the actions sheet opens") { screen.hasText("Hide message") }
    }

    @Test
    fun contactRowOpensTheChatWithItsMessages() {
        // Sent before the chat opens, so it can only show through the chat's initial load.
        fromBob("hi ann")
        openChat()
        waitFor("the room's messages are loaded") { screen.hasText("hi ann") }
        // "Create invite" only belongs to the contacts list.
        assertFalse("the list is left", screen.hasText("Create invite"))
    }

    @Test
    fun textIsSentEncryptedAndReachesTheOtherAccount() {
        val live = CopyOnWriteArrayList<String>()
        // B collects raw bodies; they are decrypted only in the final check.
        val bobMqtt = bobLink().apply { onMessageReceived = { live += it.body ?: "" } }
        try {
            openChat()
            send("hello bob")
            assertTrue(screen.hasText("hello bob"))
            // single() also proves exactly one message reached the room.
            val seen = roomOf(b).single()
            assertEquals("hello bob", seen.second)
            assertEquals(a.profileid, seen.first.senderId)
            assertFalse("the server keeps only ciphertext", seen.first.body.contains("hello"))
            waitFor("the message arrives live for bob") { live.any { MessageCrypto.decrypt(it, contact.masterKey) == "hello bob" } }
        } finally {
            bobMqtt.disconnect()
        }
    }

    @Test
    fun emptyMessageIsNotSent() {
        openChat()
        // Input of only whitespace counts as blank.
        screen.type("   ")
        assertFalse("a blank input offers no send", screen.hasText("Send"))
        assertTrue(roomOf(a).isEmpty())
    }

    @Test
    fun replyQuotesTheMessage() {
        openChat()
        send("first")
        longPress("first")
        screen.click("Reply")
        assertTrue(screen.hasText("Reply to: first"))
        send("second")
        // Sorting by id puts the older message first; the destructuring throws if fewer than two
        // messages are listed.
        val (first, second) = roomOf(b).sortedBy { it.first.id }.map { it.first }
        assertEquals(first.id, second.replyToId)
        // The reply banner must clear once the reply is sent.
        assertFalse(screen.hasText("Reply to: first"))
    }

    @Test
    fun hiddenMessageIsShownAgain() {
        openChat()
        send("secret")
        longPress("secret")
        screen.click("Hide message")
        waitFor("the message is hidden") { screen.hasText("Hidden message") && !screen.hasText("secret") }
        // userStatus is per viewer: A's copy is hidden while B's is left alone.
        waitFor("the server keeps it hidden") { roomOf(a).single().first.userStatus == "hidden" }
        screen.click("Hidden message")
        waitFor("the message shows again") { screen.hasText("secret") }
        waitFor("the server shows it again") { roomOf(a).single().first.userStatus == "visible" }
    }

    @Test
    fun deletedMessageIsGone() {
        openChat()
        send("oops")
        send("keep")
        longPress("oops")
        screen.click("Delete for me")
        waitFor("the message leaves the chat") { !screen.hasText("oops") && screen.hasText("keep") }
        waitFor("the server marks it deleted for ann alone") {
            // A's view keeps the deleted message marked "deleted" beside the visible one.
            roomOf(a).sortedBy { it.first.id }.map { it.first.userStatus to it.second } == listOf("deleted" to "oops", "visible" to "keep")
        }
        assertEquals("bob still has it", listOf("visible" to "oops", "visible" to "keep"),
            roomOf(b).sortedBy { it.first.id }.map { it.first.userStatus to it.second })
        reopenChat()
        waitFor("the chat is loaded again") { screen.hasText("keep") }
        // Counting texts that begin with " ✓" counts A's own bubbles, so the deleted one must not
        // come back after the reload.
        assertEquals("only one bubble of ann's comes back", 1, screen.texts().count { it.startsWith(" ✓") })
    }

    @Test
    fun receivedMessageHiddenOrDeletedForMeStaysSoAfterReopening() {
        fromBob("hide me")
        fromBob("drop me")
        openChat()
        longPress("hide me")
        screen.click("Hide message")
        longPress("drop me")
        screen.click("Delete for me")
        waitFor("both leave the chat") { screen.hasText("Hidden message") && !screen.hasText("hide me") && !screen.hasText("drop me") }
        reopenChat()
        waitFor("the chat is loaded again") { screen.hasText("Hidden message") }
        assertFalse(screen.hasText("hide me") || screen.hasText("drop me"))
        assertEquals("bob still has both", listOf("visible" to "hide me", "visible" to "drop me"),
            roomOf(b).sortedBy { it.first.id }.map { it.first.userStatus to it.second })
    }

    @Test
    fun refusedHideLeavesTheMessageShown() {
        val id = fromBob("gone soon")
        openChat()
        longPress("gone soon")
        // B deletes the message on the server before A hides it, so the hide is refused and the
        // bubble has to stay as it was.
        runBlocking { client.deleteMessage(b.tokenuuid!!, id).getOrThrow() }
        screen.click("Hide message")
        // A fixed pause rather than a wait, since the check is that nothing changes.
        pause(1_000)
        assertTrue(screen.hasText("gone soon") && !screen.hasText("Hidden message"))
    }

    @Test
    fun deletedForEveryoneIsGoneOnBothSides() {
        openChat()
        send("oops")
        send("keep")
        longPress("oops")
        screen.click("Delete for everyone")
        waitFor("the message leaves the chat") { !screen.hasText("oops") && screen.hasText("keep") }
        // Each side must see only "keep", which also proves "oops" is gone from both lists.
        waitFor("the server lists it for neither") { listOf(a, b).all { who -> roomOf(who).map { it.second } == listOf("keep") } }
    }

    @Test
    fun starAndReactionShowOnTheBubble() {
        openChat()
        send("nice")
        longPress("nice")
        screen.click("Star message")
        waitFor("the star shows") { screen.hasText("Starred") }
        longPress("nice")
        // The reaction emoji is a choice in the same actions sheet.
        screen.click("👍")
        waitFor("the reaction shows") { screen.hasText("👍 1") }
        reopenChat()
        waitFor("star and reaction are loaded from the server") { screen.hasText("Starred") && screen.hasText("👍 1") }
    }

    @Test
    fun reactionIsRemovedAgain() {
        openChat()
        send("fine")
        longPress("fine")
        screen.click("👍")
        // The server keeps reactions as emoji mapped to the ids of the profiles that reacted.
        waitFor("the reaction is kept") { screen.hasText("👍 1") && roomOf(b).single().first.reactions == mapOf("👍" to listOf(a.profileid)) }
        // Tapping the reaction chip on the bubble takes A's own reaction back.
        screen.click("👍 1")
        waitFor("the reaction leaves the bubble") { !screen.hasText("👍") }
        waitFor("the server drops it") { roomOf(b).single().first.reactions.isEmpty() }
    }

    @Test
    fun typingIsShownAndCleared() {
        val typing = CopyOnWriteArrayList<Boolean>()
        // Only A's typing events are recorded, so B's own indicators cannot disturb the checks.
        val bobMqtt = bobLink().apply { onTypingReceived = { if (it.senderId == a.profileid) typing += it.isTyping } }
        connectAnn()
        try {
            fromBob("hi ann")
            openChat()
            waitFor("the room is joined and loaded") { screen.hasText("hi ann") }
            screen.type("hel")
            waitFor("bob sees ann typing") { typing.lastOrNull() == true }
            // Clearing the input has to send a stop event.
            screen.type("")
            waitFor("bob sees ann stop") { typing.lastOrNull() == false }
            runBlocking { bobMqtt.sendTypingIndicator(contact.room, true) }
            waitFor("ann sees bob typing") { screen.hasText("typing…") }
            runBlocking { bobMqtt.sendTypingIndicator(contact.room, false) }
            waitFor("bob's typing is cleared") { !screen.hasText("typing…") }
        } finally {
            bobMqtt.disconnect()
        }
    }

    @Test
    fun readMarksReachBothSides() {
        connectAnn()
        val hi = fromBob("hi ann")
        openChat()
        waitFor("opening the chat marks bob's message read") {
            // readStatus maps a profile id, as a string, to the last message id that profile has
            // read.
            runBlocking { client.getMessages(b.tokenuuid!!, contact.room).getOrThrow().readStatus[a.profileid.toString()] } == hi
        }
        send("hi bob")
        // No double tick until B has read A's reply.
        assertFalse(screen.hasText("✓✓"))
        // B marks the room read up to its newest message, which includes A's reply.
        runBlocking { client.markMessagesRead(b.tokenuuid!!, contact.room, roomOf(b).maxOf { it.first.id }).getOrThrow() }
        waitFor("bob's read mark shows live") { screen.hasText("✓✓") }
    }

    @Test
    fun presenceIsOnlineWhileTheListShows() {
        // Asks the server, as B, whether A is online.
        fun annOnline() = runBlocking {
            client.getPresence(listOf(a.profileid!!), b.tokenuuid).getOrThrow()[a.profileid!!]?.online == true
        }
        showList()
        waitFor("ann is online") { annOnline() }
        try {
            InactivityTracker.lock()
            waitFor("ann is offline while locked") { !annOnline() }
        } finally {
            InactivityTracker.unlock()
        }
        waitFor("ann is online again") { annOnline() }
        // Empty content removes the list from the composition, which must take A offline.
        activity!!.setContent {}
        waitFor("ann is offline once the list goes") { !annOnline() }
    }

    @Test
    fun leavingTheChatUnsubscribesTheRoom() {
        connectAnn()
        val live = CopyOnWriteArrayList<Long>()
        @Suppress("OPT_IN_USAGE")
        val bus = GlobalScope.launch(Dispatchers.IO) {
            MqttEventBus.events.collect { if (it is MqttEvent.ChatMessage && it.room == contact.room) live += it.payload.getLong("id") }
        }
        try {
            fromBob("hi ann")
            openChat()
            waitFor("the room is joined and loaded") { screen.hasText("hi ann") }
            val open = fromBob("still here?")
            // The list holding only the new id shows "hi ann" came from the initial load, not from
            // the bus.
            waitFor("bob's message arrives live") { screen.hasText("still here?") && live == listOf(open) }
            screen.click("Back")
            // Gives leaving the chat time to unsubscribe before B sends again.
            pause(1_000)
            fromBob("gone?")
            pause(1_500)
            // Still only the one id, so "gone?" never came through the bus after the chat was
            // left.
            assertEquals("nothing arrives from the room once left", listOf(open), live)
        } finally {
            bus.cancel()
        }
    }

    @Test
    fun clearedChatIsEmptyForBoth() {
        openChat()
        send("one")
        send("two")
        screen.click("Clear chat")
        // Picks the option that clears the room for both accounts.
        screen.click("Clear for everyone")
        waitFor("the chat is empty") { !screen.hasText("one") && !screen.hasText("two") }
        // Both accounts must get an empty list from the server.
        waitFor("the server lists nothing") { roomOf(a).isEmpty() && roomOf(b).isEmpty() }
    }
}
