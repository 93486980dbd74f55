package com.calvenix.app.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.calvenix.app.SessionManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.TestHttpServer
import com.calvenix.shared.model.AccountData
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactSettingsScreenTest {
    /** The server stand-in's address that Surefire sets, restored after each test. */
    private var standIn: String? = null


    private val server = TestHttpServer()
    private val alice = CalvenixContact(id = 5, profileId = 7, toProfileId = 9, room = "room-5",
        masterKey = MessageCrypto.generateMasterKey(), displayName = "Alice", toUsername = "alice")

    @Before
    fun pointAtServer() {
        standIn = System.setProperty("calvenix.api.url", server.url)
    }

    @After
    fun stop() {
        if (standIn == null) System.clearProperty("calvenix.api.url") else System.setProperty("calvenix.api.url", standIn)
        server.close()
    }

    /** Lets the screen's coroutines (main looper and IO) run until [count] requests have arrived. */
    private fun awaitRequests(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (synchronized(server) { server.requests.size } < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("requests: " + server.requests.map { "${it.method} ${it.path} ${String(it.body)}" } + " toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
            count, synchronized(server) { server.requests.size })
    }

    /** Runs the main looper until [done] holds: a reply is handled after its request has arrived. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun contactUpdate(i: Int) = server.requests[i].also {
        assertEquals("PUT /contacts", "${it.method} ${it.path}")
        assertEquals("Bearer tok", it.headers["authorization"])
        assertEquals(5, it.json.getInt("id"))
    }.json

    @Test
    fun timerClearModeMuteAndBlockAreSavedForTheContact() {
        var refreshed = 0
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ContactSettingsScreen(alice, "tok", mutableStateOf(alice), onBack = { closed = true },
                onSubScreenOpenChanged = {}, onRefreshContacts = { refreshed++ })
        }
        val screen = ComposeDriver(activity)
        assertTrue(screen.texts().toString(), screen.hasText("Alice") && screen.hasText("@alice"))

        screen.click("5 minutes")
        awaitRequests(1)
        assertEquals(300, contactUpdate(0).getInt("auto_delete_seconds"))

        // A refused change falls back to the timer that was saved before.
        server.answer(500, """{"error_desc":"down"}""")
        screen.click("1 hour")
        awaitRequests(2)
        assertEquals(3600, contactUpdate(1).getInt("auto_delete_seconds"))

        screen.click("Clear for me")
        awaitRequests(3)
        assertEquals("me", contactUpdate(2).getString("auto_clear_mode"))

        screen.click("Mute notifications")
        awaitRequests(4)
        assertTrue(contactUpdate(3).getBoolean("mute_notifications"))

        screen.click("Block contact")
        awaitRequests(5)
        assertTrue(contactUpdate(4).getBoolean("blocked"))
        idleUntil { refreshed == 2 }
        assertEquals(2, refreshed)

        // Leaving saves the timer and the clear mode together: the timer is the 5 minutes kept.
        screen.click("Chat")
        awaitRequests(7)
        assertEquals(300, contactUpdate(5).getInt("auto_delete_seconds"))
        assertEquals("me", contactUpdate(6).getString("auto_clear_mode"))
        idleUntil { closed }
        assertTrue(closed)
    }

    @Test
    fun reportAndDeleteReachTheServerAndCloseTheChat() = runBlocking {
        val client = CalvenixApiClient()
        ReportContactTask(client, "tok", 5, "room-5", "spam", "sends ads").execute()
        val report = server.last()
        assertEquals("POST /contacts/report", "${report.method} ${report.path}")
        assertEquals(5, report.json.getInt("contact_id"))
        assertEquals("room-5", report.json.getString("room"))
        assertEquals("spam", report.json.getString("reason"))
        assertEquals("sends ads", report.json.getString("details"))

        val chatContact = mutableStateOf<CalvenixContact?>(alice)
        var subScreenOpen = true
        var refreshed = 0
        deleteContactAndClose(client, "tok", 5, chatContact, { subScreenOpen = it }, { refreshed++ })
        assertEquals("DELETE /contacts?id=5", server.last().let { "${it.method} ${it.path}" })
        assertNull(chatContact.value)
        assertFalse(subScreenOpen)
        assertEquals(1, refreshed)

        // Unblocking sends the flag back.
        setContactBlocked(client, "tok", 5, false) { refreshed++ }
        assertFalse(server.last().json.getBoolean("blocked"))
        assertEquals(2, refreshed)
    }

    @Test
    fun groupIsCreatedWithTheChosenMembers() {
        val bob = alice.copy(id = 6, toProfileId = 10, room = "room-6", displayName = "Bob")
        val team = alice.copy(id = 8, toProfileId = 0, room = "room-8", groupName = "Team", contactType = "group")
        var created = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CreateGroupScreen(listOf(team, alice, bob), "tok", onBack = {}, onGroupCreated = { created = true })
        }
        val screen = ComposeDriver(activity)
        assertFalse("a group can't be a member", screen.hasText("Team"))

        screen.type("Friends")
        screen.click("Alice")
        screen.click("Bob")
        screen.click("Alice") // out again
        assertTrue(screen.texts().toString(), screen.hasText("Members (1)"))
        screen.click("Alice")
        screen.click("Create group")
        awaitRequests(1)
        idleUntil { created }
        val req = server.last()
        assertEquals("POST /groups", "${req.method} ${req.path}")
        assertEquals("Friends", req.json.getString("group_name"))
        assertEquals("[10,9]", req.json.getJSONArray("member_ids").toString())
        assertEquals(64, req.json.getString("master_key").length)
        assertTrue(created)
    }

    @Test
    fun customPhotoIsStoredEncryptedInTheContactData() {
        val phrase = "alpha bravo charlie delta"
        SessionManager.setActiveAccount(AccountData("ann", "pw", phrase, "tok", 7))
        val app = RuntimeEnvironment.getApplication()
        val picked = File(app.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.answer(200, """{"url":"${server.url}/files/p1"}""")
        val photo = mutableStateOf<String?>(null)
        val name = mutableStateOf("Alice")
        val job = CoroutineScope(Dispatchers.Main).launch {
            uploadGalleryPhoto(app, Uri.fromFile(picked), CalvenixApiClient(), "tok", this, photo, name, alice.masterKey, 5, "alice")
        }
        idleUntil { job.isCompleted && photo.value != null }
        SessionManager.setActiveAccount(null)

        val upload = server.requests[0]
        assertEquals("POST /files?name=contact_5.jpg", "${upload.method} ${upload.path}")
        val jpeg = MessageCrypto.decryptFile(upload.body, alice.masterKey)
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(512, maxOf(bmp.width, bmp.height))
        val stored = MessageCrypto.decryptContactData(contactUpdate(1).getString("encrypted_contact_data"), phrase)
        assertEquals("${server.url}/files/p1", stored["ph"])
        assertEquals(alice.masterKey, stored["mk"])
        assertEquals("Alice", stored["dn"])
        assertEquals("${server.url}/files/p1", photo.value)
    }
}

