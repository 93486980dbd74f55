/*
 * Drives ContactSettingsScreen and CreateGroupScreen inside Robolectric activities and checks what
 * reaches a server. Some tests answer from the local TestHttpServer and read its recorded requests
 * back. The tests built on contactsOnStandIn instead register accounts at the address
 * calvenix.api.url held before the test, and check rows, messages and files through
 * CalvenixApiClient. Each test opens a screen, clicks labels through ComposeDriver, then polls the
 * main looper with awaitRequests or idleUntil until the effect shows. Every activity is added to
 * shown, so that stop can destroy it, restore the property and close the server.
 */
package com.calvenix.app.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.calvenix.app.MainActivity
import com.calvenix.app.SessionManager
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixAuthResponse
import com.calvenix.network.CalvenixContact
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.TestHttpServer
import com.calvenix.shared.model.AccountData
import com.calvenix.testing.idleUntil as idleFrames
import com.calvenix.testing.makeContacts
import com.calvenix.testing.tap
import java.io.File
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode lets the photo test draw, compress and decode real bitmaps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactSettingsScreenTest {
    /** The server stand-in's address that Surefire sets, restored after each test. */
    private var standIn: String? = null


    /**
     * One local HTTP server per test instance: it records each request, and answer sets the status
     * and body of a reply.
     */
    private val server = TestHttpServer()
    /**
     * Controllers of every activity a test opened, all destroyed in stop.
     */
    private val shown = mutableListOf<ActivityController<out ComponentActivity>>()
    /**
     * A contact that exists only in this test: id 5 is what contactUpdate expects in each PUT, and
     * room-5 is sent with a report.
     */
    private val alice = CalvenixContact(id = 5, profileId = 7, toProfileId = 9, room = "room-5",
        masterKey = MessageCrypto.generateMasterKey(), displayName = "Alice", toUsername = "alice")

    @Before
    fun pointAtServer() {
        // setProperty returns the earlier value, so standIn keeps the address that was set before
        // this test pointed the property at the local server.
        standIn = System.setProperty("calvenix.api.url", server.url)
    }

    @After
    fun stop() {
        // The screens' coroutines end with them, so that none is left to resume in the next test.
        shown.forEach { it.pause().stop().destroy() }
        // Runs what the destroyed activities posted before the property and the server go away.
        shadowOf(Looper.getMainLooper()).idle()
        // System.setProperty refuses a null value, so an address that was not set before is
        // cleared instead.
        if (standIn == null) System.clearProperty("calvenix.api.url") else System.setProperty("calvenix.api.url", standIn)
        server.close()
    }

    /** Lets the screen's coroutines (main looper and IO) run until [count] requests have arrived. */
    private fun awaitRequests(count: Int) {
        // Ten-second limit; if it runs out, the assertion below reports what did arrive.
        val end = System.currentTimeMillis() + 10_000
        // Each round idles the main looper and sleeps 10 ms, so work handed back from IO threads
        // runs and their requests can land; the count is read under the server's lock.
        while (synchronized(server) { server.requests.size } < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One more idle, so the reply to the last request is handled before the caller looks at
        // the screen's state.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly count requests must have arrived, so an extra one fails as surely as a missing
        // one; the message lists each request's method, path and body and the latest toast.
        assertEquals("requests: " + server.requests.map { "${it.method} ${it.path} ${String(it.body)}" } + " toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
            count, synchronized(server) { server.requests.size })
    }

    /** Runs the main looper until [done] holds: a reply is handled after its request has arrived. */
    private fun idleUntil(done: () -> Boolean) {
        // Unlike awaitRequests it asserts nothing: a timeout just returns, and the caller's own
        // assertion reports it.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns the JSON body of request i after checking it is a PUT to /contacts carrying the
     * token tok and alice's id 5.
     */
    private fun contactUpdate(i: Int) = server.requests[i].also {
        assertEquals("PUT /contacts", "${it.method} ${it.path}")
        assertEquals("Bearer tok", it.headers["authorization"])
        assertEquals(5, it.json.getInt("id"))
    }.json

    @Test
    fun timerClearModeAndMuteAreSavedForTheContact() {
        // refreshed counts calls to onRefreshContacts; closed records onBack.
        var refreshed = 0
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get()
        activity.setContent {
            ContactSettingsScreen(alice, "tok", mutableStateOf(alice), onBack = { closed = true },
                onSubScreenOpenChanged = {}, onRefreshContacts = { refreshed++ })
        }
        val screen = ComposeDriver(activity)
        assertTrue(screen.texts().toString(), screen.hasText("Alice") && screen.hasText("@alice"))

        // 5 minutes is sent as 300 seconds, and 1 hour below as 3600.
        screen.click("5 minutes")
        awaitRequests(1)
        assertEquals(300, contactUpdate(0).getInt("auto_delete_seconds"))

        // A refused change falls back to the timer that was saved before.
        server.answer(500, """{"error_desc":"down"}""")
        screen.click("1 hour")
        awaitRequests(2)
        // The 500 reply still follows a request carrying 3600; what falls back is the value the
        // screen keeps, as the save on leaving shows.
        assertEquals(3600, contactUpdate(1).getInt("auto_delete_seconds"))

        screen.click("Clear for me")
        awaitRequests(3)
        assertEquals("me", contactUpdate(2).getString("auto_clear_mode"))

        // A refused clear mode falls back to the one saved before.
        server.answer(500, """{"error_desc":"down"}""")
        screen.click("Clear for everyone")
        awaitRequests(4)
        assertEquals("everyone", contactUpdate(3).getString("auto_clear_mode"))

        screen.click("Mute notifications")
        awaitRequests(5)
        assertTrue(contactUpdate(4).getBoolean("mute_notifications"))

        // After these five updates onRefreshContacts has run once; idleUntil only waits, and the
        // assertion checks the count.
        idleUntil { refreshed == 1 }
        assertEquals(1, refreshed)

        // Leaving saves the timer and the clear mode together: the 5 minutes and "me" kept.
        screen.click("Chat")
        // Leaving sends two more PUTs, requests 6 and 7: the timer first, then the clear mode.
        awaitRequests(7)
        assertEquals(300, contactUpdate(5).getInt("auto_delete_seconds"))
        assertEquals("me", contactUpdate(6).getString("auto_clear_mode"))
        idleUntil { closed }
        assertTrue(closed)
    }

    /**
     * Opens a fresh activity showing ContactSettingsScreen for alice with token tok unless told
     * otherwise. Arguments go positionally as contact, token, chat contact, a no-op onBack, then
     * the sub-screen and refresh callbacks. The controller joins shown for teardown.
     */
    private fun show(chatContact: MutableState<CalvenixContact?> = mutableStateOf(alice), onSubScreen: (Boolean) -> Unit = {},
                     onRefresh: () -> Unit = {}, contact: CalvenixContact = alice, token: String = "tok"): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get().apply {
            setContent { ContactSettingsScreen(contact, token, chatContact, {}, onSubScreen, onRefresh) }
        }

    @Test
    fun contactIsReportedWithTheChosenReason() {
        val screen = ComposeDriver(show())
        // Opens the report form, chooses a reason, types its details into the text field and
        // sends.
        screen.click("Report contact")
        screen.click("Harassment")
        screen.type("threatens me")
        screen.click("Send report")
        awaitRequests(1)
        val report = server.last()
        // The label Harassment is sent as the reason harassment, with the contact's id and room
        // taken from alice.
        assertEquals("POST /contacts/report", "${report.method} ${report.path}")
        assertEquals(5, report.json.getInt("contact_id"))
        assertEquals("room-5", report.json.getString("room"))
        assertEquals("harassment", report.json.getString("reason"))
        assertEquals("threatens me", report.json.getString("details"))
        // The toast comes only after the reply is handled, hence the wait.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletedContactLeavesItsChatAndPageForTheListWithoutIt() {
        // Runs against the server at the earlier address, where ann and bob have been made
        // contacts.
        val (ann, bob, _) = contactsOnStandIn()
        val app = RuntimeEnvironment.getApplication()
        // An animator duration scale of 0 makes animations finish at once.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Clears the stored preferences and saves ann's account, so MainActivity finds ann as the
        // one saved, last signed-in account.
        SecureStorageManager(app).apply {
            getSharedPreferences().edit().clear().commit()
            saveAccount("4821", AccountData(ann.username!!, MessageCrypto.encryptPassword("pw-ann", ann.profileid!!), "", ann.tokenuuid, ann.profileid))
            setLastLoggedInProfileId(ann.profileid!!)
            setNeverAskAgain(ann.profileid!!, true)
        }
        InactivityTracker.reset()
        SessionManager.init(app)
        // Waits until no startup check is running before starting one again with the account saved
        // above.
        idleUntil { !SessionManager.isChecking.value }
        SessionManager.retryStartupCheck(app)
        // The whole app runs here, so the deletion is followed from the contact list through to
        // its result.
        val screen = ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().also { shown += it }.get()).apply { layOut = true }
        try {
            screen.tap(bob.username!!)
            screen.tap("Contact settings")
            screen.tap("Delete contact")
            screen.tap("Delete")
            // idleFrames is the shared helper, imported under another name so it does not clash
            // with this class's idleUntil; it returns whether the list showed New group without
            // bob's name.
            val listed = idleFrames { screen.hasText("New group") && !screen.hasText(bob.username!!) }
            assertTrue(screen.texts().toString(), listed)
            // The server itself has no contact row left for ann.
            assertTrue("gone on the server", runBlocking { CalvenixApiClient().getContacts(ann.tokenuuid, 50).getOrThrow().contacts.isEmpty() })
        } finally {
            // Runs even on failure: disconnects from the broker and clears the active account, so
            // no later test starts signed in as ann.
            MqttConnectionManager.disconnect()
            SessionManager.setActiveAccount(null)
        }
    }

    /**
     * Registers an account with a unique name, such as ann followed by System.nanoTime(), with
     * password pw-ann and phrase alpha bravo ann. It first points calvenix.api.url back at the
     * address held before the test, which standIn!! requires to exist. The property stays so until
     * stop.
     */
    private fun register(name: String) = runBlocking {
        System.setProperty("calvenix.api.url", standIn!!)
        CalvenixApiClient().registerUser(username = "$name${System.nanoTime()}", password = "pw-$name", contactHash = "ch",
            profileType = "normal", devicePassword = "pw-$name", cryptoPhrase = "alpha bravo $name").getOrThrow()
    }

    /** [b] accepts [a]'s invite on the server stand-in. */
    private fun connect(a: CalvenixAuthResponse, b: CalvenixAuthResponse) = makeContacts(a.tokenuuid, a.profileid, b.tokenuuid)

    /** Two accounts on the server stand-in, made contacts by an invite: the first one's contact row for the second. */
    private fun contactsOnStandIn(): Triple<CalvenixAuthResponse, CalvenixAuthResponse, CalvenixContact> {
        // ann is registered first, so rowOf(a) is ann's single row, the one for bob.
        val (a, b) = register("ann") to register("bob")
        connect(a, b)
        return Triple(a, b, rowOf(a))
    }

    /**
     * single() fails unless the account has exactly one contact, which is why the group test lists
     * its rows itself.
     */
    private fun rowOf(who: CalvenixAuthResponse) = runBlocking { CalvenixApiClient().getContacts(who.tokenuuid, 50).getOrThrow().contacts.single() }

    @Test
    fun blockedContactsMessagesAreRefusedUntilUnblocked() {
        val (ann, bob, bobRow) = contactsOnStandIn()
        val screen = ComposeDriver(show(mutableStateOf(bobRow), contact = bobRow, token = ann.tokenuuid!!))
        // True only when the server accepts bob's message; a failed call counts as refused through
        // getOrNull.
        fun bobSends(text: String) = runBlocking {
            CalvenixApiClient().sendMessage(bob.tokenuuid!!, bobRow.room, MessageCrypto.encrypt(text, bobRow.masterKey)!!).getOrNull()?.success == true
        }
        assertTrue(bobSends("hi"))

        // The same label is clicked twice: first to block, later to unblock.
        screen.click("Block contact")
        // Polls the server until ann's row for bob has status B; the next send must then fail.
        idleUntil { rowOf(ann).statusCode == "B" }
        assertFalse("a blocked contact's message is refused", bobSends("are you there?"))

        screen.click("Block contact")
        // After the second click the status is A again and bob's sends are accepted.
        idleUntil { rowOf(ann).statusCode == "A" }
        assertTrue(bobSends("hi again"))
    }

    @Test
    fun messagesExpireAfterTheChosenAutoDeleteTime() {
        val (ann, bob, bobRow) = contactsOnStandIn()
        val screen = ComposeDriver(show(mutableStateOf(bobRow), contact = bobRow, token = ann.tokenuuid!!))
        // 30 seconds is stored as autoDeleteSeconds 30 on ann's row.
        screen.click("30 seconds")
        idleUntil { rowOf(ann).autoDeleteSeconds == 30 }
        assertEquals(30, rowOf(ann).autoDeleteSeconds)
        fun annSees() = runBlocking { CalvenixApiClient().getMessages(ann.tokenuuid!!, bobRow.room).getOrThrow().messages.size }
        runBlocking { CalvenixApiClient().sendMessage(bob.tokenuuid!!, bobRow.room, MessageCrypto.encrypt("soon gone", bobRow.masterKey)!!) }
        assertEquals(1, annSees())
        // 31 s is one second past the timer, so the message must be gone by the next fetch.
        Thread.sleep(31_000)
        assertEquals("the message is gone once its time is up", 0, annSees())
    }

    @Test
    fun groupIsCreatedWithTheChosenMembers() {
        val (ann, bob, _) = contactsOnStandIn()
        val carol = register("carol")
        // ann now has two contacts, bob and carol.
        connect(ann, carol)
        val rows = runBlocking { CalvenixApiClient().getContacts(ann.tokenuuid, 50).getOrThrow().contacts }
        var created = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get()
        activity.setContent {
            CreateGroupScreen(rows, ann.tokenuuid!!, onBack = {}, onGroupCreated = { created = true })
        }
        val screen = ComposeDriver(activity)
        // Registered names end with a nanoTime suffix, so each is found by its prefix.
        val (bobName, carolName) = rows.map(::getContactName).let { n -> n.single { it.startsWith("bob") } to n.single { it.startsWith("carol") } }

        screen.type("Friends")
        screen.click(bobName)
        screen.click(carolName)
        screen.click(bobName) // out again
        // bob in, carol in, bob out again leaves one member chosen: carol.
        assertTrue(screen.texts().toString(), screen.hasText("Members (1)"))
        screen.click("Create group")
        idleUntil { created }
        assertTrue(created)

        fun groupsOf(who: CalvenixAuthResponse) = runBlocking { CalvenixApiClient().getContacts(who.tokenuuid, 50).getOrThrow().contacts }
            .filter { it.contactType == "group" }
        val group = groupsOf(carol).single()
        assertEquals("Friends", group.groupName)
        // Two members: ann, who created the group, and carol.
        assertEquals(2, group.groupMemberCount)
        // Both sides see the same group room.
        assertEquals(group.room, groupsOf(ann).single().room)
        assertTrue("a member taken out again isn't in the group", groupsOf(bob).isEmpty())
    }

    /** Drags one finger [dx] pixels across the middle of [view]. */
    private fun drag(view: View, dx: Float) {
        // The touch point is the view's centre.
        val (x, y) = view.width / 2f to view.height / 2f
        // All events of one gesture share the same down time.
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves, each a tenth further along, with the clock 16 ms ahead before each, so the
        // drag is spread over frames.
        for (step in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0))
        }
        // Lifts at the full distance and lets the screen handle the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun customPhotoIsCroppedToACircleAndStoredEncrypted() {
        val (ann, _, bobRow) = contactsOnStandIn()
        // Must match the phrase register gave ann, because the stored contact data is decrypted
        // with it.
        val phrase = "alpha bravo ann"
        SessionManager.setActiveAccount(AccountData(ann.username ?: "ann", "pw-ann", phrase, ann.tokenuuid, ann.profileid))
        try {
            val activity = show(mutableStateOf(bobRow), contact = bobRow, token = ann.tokenuuid!!)
            val screen = ComposeDriver(activity)
            // The picked picture: red on its left half, blue on its right.
            val picked = File(activity.cacheDir, "picked.png")
            // A 900 by 600 picture, all blue, then its left half, x 0..450, painted red.
            val picture = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            Canvas(picture).drawRect(0f, 0f, 450f, 600f, Paint().apply { color = Color.RED })
            picked.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

            screen.click("Change photo")
            // Change photo starts a picker for a result, which is answered with the file's URI as
            // if the user had picked it.
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            idleUntil { screen.hasText("Move and scale") }
            assertTrue(screen.texts().toString(), screen.hasText("Move and scale"))
            // Dragging right shows more of the left side; the frame stops at the picture's edge.
            @Suppress("UNCHECKED_CAST")
            val windows = Class.forName("android.view.WindowManagerGlobal").let { c ->
                c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null)) as List<View>
            }
            // Dragging 400 px right pushes the frame toward the left edge, where it stops.
            drag(windows.last(), 400f)
            screen.click("Save")

            idleUntil { rowOf(ann).encryptedContactData != null }
            // The contact data holds the master key under mk and the uploaded photo's file id
            // under ph.
            val stored = MessageCrypto.decryptContactData(rowOf(ann).encryptedContactData!!, phrase)
            assertEquals(bobRow.masterKey, stored["mk"])
            // Downloads the photo and decrypts it with bob's master key.
            val jpeg = runBlocking { CalvenixApiClient().downloadEncryptedFile(ann.tokenuuid, stored["ph"]).getOrThrow() }
                .let { MessageCrypto.decryptFile(it, bobRow.masterKey) }
            val photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            assertEquals("the square the circle covers, at 512 pixels", 512 to 512, photo.width to photo.height)
            // Centred, the frame would cover x 150..750 (blue from 60% on); moved to the edge it covers 0..600.
            val at70 = photo.getPixel(photo.width * 7 / 10, photo.height / 2)
            // Worked through: 70% of the 512-pixel output is 70% of the 600 px frame, 420. From
            // the edge that is x 420, red since it is under 450; centred it would be 570, blue.
            // The loose thresholds allow for JPEG colour error.
            assertTrue(Integer.toHexString(at70), Color.red(at70) > 200 && Color.blue(at70) < 60)
        } finally {
            // Clears the account set above even when an assertion fails.
            SessionManager.setActiveAccount(null)
        }
    }
}
