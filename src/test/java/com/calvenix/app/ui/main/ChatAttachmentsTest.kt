/*
 * Exercises the chat's attachment functions directly on the main looper: Ann sends, and Bob reads
 * what the server then returns to him. Sends run as coroutines on Dispatchers.Main and are
 * completed by idling the looper until their job finishes. Where a Protector reveal is involved,
 * the test waits for the reveal request, checks that nothing has been posted yet, closes the
 * request and lets the send go on. Received messages and files are decrypted with the room's
 * master key to check what actually left the device, and two tests render a bubble or chat item
 * for Bob and drive it with taps.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.calvenix.app.protector.DocRevealRequest
import com.calvenix.app.protector.PhotoRevealRequest
import com.calvenix.app.protector.ProtectorDocuments
import com.calvenix.app.protector.ProtectorMetadata
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixAuthResponse
import com.calvenix.network.getSecureBoxItems
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.TestHttpServer
import com.calvenix.testing.makeContacts
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * A Robolectric device has no Play services: the fused location provider hands back the location
 * that the test sets.
 */
@Implements(LocationServices::class)
class ShadowLocationServices {
    /**
     * getFusedLocationProviderClient returns a proxy whose only supported method is
     * getCurrentLocation; it answers with a completed Task holding here, and any other method
     * fails the check.
     */
    companion object {
        /**
         * Shared across tests; while unset, the task's result is null.
         */
        var here: Location? = null

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, _ ->
                check(m.name == "getCurrentLocation") { m.name }
                Tasks.forResult(here)
            } as FusedLocationProviderClient
    }
}

/**
 * The chat's attachment jobs, run on the main thread as the chat screen runs them, between two
 * accounts that are contacts on the server stand-in: Ann sends, Bob reads what the server gives him.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
class ChatAttachmentsTest {
    /**
     * The controller is kept so that stop can take the activity through pause, stop and destroy.
     */
    private val screenActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = screenActivity.get()
    private val client = CalvenixApiClient()
    private lateinit var a: CalvenixAuthResponse
    private lateinit var b: CalvenixAuthResponse
    private lateinit var key: String
    private lateinit var room: String
    /**
     * The sender's local message list in Compose state, as the chat screen would pass it.
     */
    private val messages = mutableStateListOf<ChatMessage>()
    /**
     * The sending flag shared with the functions under test; it is checked to be back to false
     * after a send.
     */
    private val isSending = mutableStateOf(false)

    /**
     * Each account gets a unique name and its own crypto phrase, alpha bravo followed by the name;
     * Bob's phrase is rebuilt later to open his SecureBox.
     */
    private fun register(name: String): CalvenixAuthResponse = runBlocking {
        client.registerUser(username = "$name${System.nanoTime()}", password = "pw-$name", contactHash = "ch",
            profileType = "normal", devicePassword = "pw-$name", cryptoPhrase = "alpha bravo $name").getOrThrow()
    }

    @Before
    fun twoContacts() {
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // FileProvider keeps its roots in a static cache, and every test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        a = register("ann")
        b = register("bob")
        runBlocking {
            makeContacts(a.tokenuuid, a.profileid, b.tokenuuid)
            // Ann has exactly one contact, Bob, and single fails otherwise; that contact's master
            // key and room are used by both sides.
            val contact = client.getContacts(a.tokenuuid, 50).getOrThrow().contacts.single()
            key = contact.masterKey
            room = contact.room
        }
    }

    @After
    fun stop() {
        // The screen's coroutines end with it, so that none is left to resume in the next test.
        screenActivity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the block on Dispatchers.Main, which under Robolectric advances only when the main
     * looper is idled.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) = CoroutineScope(Dispatchers.Main).launch(block = block)

    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Idles the looper and sleeps 10 ms of real time per turn, so network work on other
        // threads can finish; gives up after 10 s.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The failure message carries the latest toast text, which shows what a send reported if
        // it stopped early.
        assertTrue("$what; last toast: ${ShadowToast.getTextOfLatestToast()}", done())
    }

    private fun finish(job: Job) = idleUntil("the send finishes") { job.isCompleted }

    /**
     * Writes the bytes into the cache folder and returns a content Uri for them through the app's
     * FileProvider authority, as a picked file would arrive.
     */
    private fun shared(name: String, bytes: ByteArray) =
        FileProvider.getUriForFile(activity, "com.calvenix.app.fileprovider", File(activity.cacheDir, name).apply { writeBytes(bytes) })

    /** The room's messages as Bob's chat reads them from the server. */
    private fun bobsRoom(): List<ChatMessage> = runBlocking {
        // Maps Bob's server messages to ChatMessage with his profile id and the room key, so the
        // tests see what his chat would show.
        client.getMessages(b.tokenuuid!!, room).getOrThrow().messages.map { it.toChatMessage(b.profileid!!, key) }
    }

    /** The attachment of [m] as Bob downloads and decrypts it. */
    private fun bobsFile(m: ChatMessage): ByteArray = runBlocking {
        MessageCrypto.decryptFile(client.downloadEncryptedFile(b.tokenuuid, m.attachmentUrl).getOrThrow(), key)
    }

    /** Ann sends [name] through the chat's file pipeline (Protector off); the message as Bob receives it. */
    private fun fileFromAnn(name: String, bytes: ByteArray): ChatMessage {
        // Protector is off, so no reveal step holds the send; the helper returns Bob's only
        // message.
        finish(launch {
            ChatScreenFileUpload(activity, shared(name, bytes), false, messages, client, a.tokenuuid!!, isSending,
                mutableStateOf(null), key, room).run()
        })
        return bobsRoom().single()
    }

    @Test
    fun documentMetadataIsShownThenSentStripped() {
        val out = ByteArrayOutputStream()
        // A minimal docx-style zip with just a core-properties entry that names an author.
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("docProps/core.xml"))
            z.write("<cp:coreProperties><dc:creator>Alice Smith</dc:creator></cp:coreProperties>".toByteArray())
            z.closeEntry()
        }
        val docReveal = mutableStateOf<DocRevealRequest?>(null)
        // Protector is on, so the upload stops at the reveal request until its onClose is called.
        val job = launch {
            ChatScreenFileUpload(activity, shared("plan.docx", out.toByteArray()), true, messages, client,
                a.tokenuuid!!, isSending, docReveal, key, room).run()
        }
        idleUntil("the reveal dialog is asked for") { docReveal.value != null }
        assertEquals("Alice Smith", docReveal.value!!.meta.author)
        assertTrue("nothing leaves before the user has seen it", bobsRoom().isEmpty())
        docReveal.value!!.onClose()
        finish(job)

        val got = bobsRoom().single()
        assertEquals("file", got.messageType)
        assertEquals("plan.docx", got.attachmentName)
        // The document Bob receives has an empty author, so the metadata was stripped before
        // upload.
        assertEquals("", ProtectorDocuments.read(activity, bobsFile(got), "plan.docx", null)!!.author)
        // Ann's local entry takes the server's id and ends as DONE.
        assertEquals(got.id, messages.single().id)
        assertEquals(UploadState.DONE, messages.single().uploadState)
        assertFalse(isSending.value)
    }

    @Test
    fun executableIsRefusedBeforeAnythingIsSent() {
        finish(launch {
            // A .exe attachment with Protector on must be refused with a toast before any upload
            // happens or any local entry is added.
            ChatScreenFileUpload(activity, shared("setup.exe", byteArrayOf(0x4d, 0x5a)), true, messages, client,
                a.tokenuuid!!, isSending, mutableStateOf(null), key, room).run()
        })
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("can't be sent"))
        assertTrue(bobsRoom().isEmpty())
        assertTrue(messages.isEmpty())
    }

    @Test
    fun fileTheServerAcceptsWithoutAMessageIsMarkedFailed() {
        TestHttpServer().use { server ->
            val standIn = System.setProperty("calvenix.api.url", server.url)
            // setProperty above returned the previous URL, which the finally restores for later
            // tests; the two queued replies answer the next two requests in order: a file URL,
            // then a success body with no message in it.
            server.answer(200, """{"url":"/files/notes"}""")
            server.answer(200, """{"success":true}""")
            try {
                finish(launch {
                    ChatScreenFileUpload(activity, shared("notes.txt", "hi".toByteArray()), false, messages, client, a.tokenuuid!!,
                        isSending, mutableStateOf(null), key, room).run()
                })
            } finally { System.setProperty("calvenix.api.url", standIn) }
        }
        // The local entry ends as FAILED rather than DONE.
        assertEquals(UploadState.FAILED, messages.single().uploadState)
    }

    @Test
    fun photoLocationIsShownThenSentStripped() {
        val photo = File(activity.cacheDir, "trip.jpg")
        photo.outputStream().use {
            // A 16 by 16 blue JPEG; its EXIF then gets a GPS position and a camera make.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        ExifInterface(photo.absolutePath).apply {
            setLatLong(48.8584, 2.2945)
            setAttribute(ExifInterface.TAG_MAKE, "Google")
            saveAttributes()
        }
        val photoReveal = mutableStateOf<PhotoRevealRequest?>(null)
        val uri = FileProvider.getUriForFile(activity, "com.calvenix.app.fileprovider", photo)
        val job = launch {
            sendGalleryPhoto(activity, uri, true, messages, key, client, a.tokenuuid!!, isSending, photoReveal, room)
        }
        idleUntil("the reveal dialog is asked for") { photoReveal.value != null }
        // The reveal shows the latitude it read, within 0.001.
        assertEquals(48.8584, photoReveal.value!!.meta.lat!!, 0.001)
        assertTrue("nothing leaves before the user has seen it", bobsRoom().isEmpty())
        photoReveal.value!!.onClose()
        finish(job)

        val got = bobsRoom().single()
        assertEquals("image", got.messageType)
        // Bob's decrypted image has no location and no make, so both tags were removed.
        val meta = ProtectorMetadata.read(bobsFile(got))!!
        assertFalse(meta.hasLocation)
        assertEquals(null, meta.make)
        assertEquals(UploadState.DONE, messages.single().uploadState)
    }

    @Test
    fun voiceNoteIsSentAndPlayedPausedAndResumedOnTheOtherSide() {
        // 3000 bytes in a fixed pattern, compared byte for byte after Bob downloads them.
        val audio = ByteArray(3000) { (it * 7).toByte() }
        val voice = File(activity.cacheDir, "voice_1.m4a").apply { writeBytes(audio) }
        // 4500 is the note's length in ms; Bob's text shows it as 4s, and the recording file is
        // deleted after sending.
        finish(launch { sendVoiceMessage(voice, key, activity, client, a.tokenuuid!!, isSending, 4500, room, messages) })
        assertFalse("the recording is removed once sent", voice.exists())
        val note = bobsRoom().single()
        assertEquals("audio", note.messageType)
        assertEquals("audio/mp4", note.attachmentMime)
        assertTrue(note.text, note.text.contains("4s"))

        // Every prepared media reports a 2000 ms duration with no preparation delay, so progress
        // is the played time over 2000.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        activity.setContent {
            MessageBubble(note, b.tokenuuid!!, key, client, mutableStateListOf(note), b.profileid!!, false, {}, {}, {}, {}, {}, {}, {},
                { _, _, _ -> }, true)
        }
        val screen = ComposeDriver(activity)
        val looper = shadowOf(Looper.getMainLooper())
        // Progress is the current value of the first node that has progress range info.
        fun progress() = screen.nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }.current
        // Copies downloaded for playback are cache files named voice_play_; their count shows
        // whether playback downloaded again.
        fun downloads() = activity.cacheDir.listFiles()!!.filter { it.name.startsWith("voice_play_") }

        screen.click("Play")
        idleUntil("the note plays") { screen.hasText("Pause") }
        assertTrue(audio.contentEquals(downloads().single().readBytes()))
        // The player's clock moves on; the progress is read every 100 ms of real time.
        looper.idleFor(Duration.ofMillis(1000))
        idleUntil("the progress follows the player") { progress() > 0.4f }
        // 1000 of 2000 ms played gives 0.5.
        assertEquals(0.5f, progress(), 0.1f)

        screen.click("Pause")
        looper.idleFor(Duration.ofMillis(500))
        // While paused, 500 ms more on the clock leaves progress at 0.5.
        assertEquals(0.5f, progress(), 0.1f)
        screen.click("Play") // resumes where it stopped, without a second download
        looper.idleFor(Duration.ofMillis(500))
        idleUntil("the progress follows the resumed player") { progress() > 0.65f }
        // Resumed from 1000 ms, another 500 ms gives 1500 of 2000, so 0.75.
        assertEquals(0.75f, progress(), 0.1f)
        assertEquals(1, downloads().size)
        looper.idleFor(Duration.ofMillis(1000))
        // Another 1000 ms runs past the 2000 ms end, after which the bubble shows Play and
        // progress 0 again.
        idleUntil("the end of the note resets the player") { screen.hasText("Play") && progress() == 0f }
    }

    @Test
    fun voiceNoteWithoutKeyIsNotSent() {
        val voice = File(activity.cacheDir, "voice_2.m4a").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // With an empty key, nothing reaches the server and no local entry is added.
        finish(launch { sendVoiceMessage(voice, "", activity, client, a.tokenuuid!!, isSending, 4500, room, messages) })
        assertTrue(bobsRoom().isEmpty())
        assertTrue(messages.isEmpty())
    }

    @Test
    fun locationIsSentFromTheAttachOption() {
        ShadowLocationServices.here = Location("fused").apply { latitude = 41.9; longitude = 12.5 }
        // The scope is Dispatchers.Main, so the request runs only as the looper is idled; the
        // shadow hands back 41.9, 12.5.
        requestLocationAndSend(activity, client, a.tokenuuid, room, key, CoroutineScope(Dispatchers.Main), messages)
        // The local list filling shows the send went through; the server's copy is checked after
        // that.
        idleUntil("the location is sent") { messages.isNotEmpty() }
        val got = bobsRoom().single()
        assertEquals("location", got.messageType)
        assertEquals(41.9, got.latitude!!, 1e-9)
        assertEquals(12.5, got.longitude!!, 1e-9)
    }

    @Test
    fun attachmentIsDownloadedAndOpened() {
        val plain = "quarterly numbers".toByteArray()
        val msg = fileFromAnn("numbers.txt", plain)
        activity.setContent {
            MessageBubble(msg, b.tokenuuid!!, key, client, mutableStateListOf(msg), b.profileid!!, false, {}, {}, {}, {}, {}, {}, {},
                { _, _, _ -> }, true)
        }
        ComposeDriver(activity).click("numbers.txt")
        // The tap downloads and decrypts the file before starting an activity, so the test waits
        // for one to start.
        idleUntil("the file is opened") { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("text/plain", opened.type)
        // The viewer is granted read access to a content Uri whose bytes equal the plaintext Ann
        // sent.
        assertTrue(plain.contentEquals(activity.contentResolver.openInputStream(opened.data!!)!!.readBytes()))
    }

    @Test
    fun attachmentIsCopiedToSecureBox() {
        val plain = "quarterly numbers".toByteArray()
        val msg = fileFromAnn("numbers.txt", plain)
        // Bob's vault key comes from his crypto phrase, the one register gave him.
        val fullHash = MessageCrypto.computeFullHash("alpha bravo bob")
        activity.setContent {
            ChatScreenItemContent(msg, rememberCoroutineScope(), client, b.tokenuuid!!, key, mutableStateListOf(msg), b.profileid!!, false,
                activity, true, mutableStateOf(null), fullHash, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
                mutableStateOf(false))
        }
        // A long press on the bubble (beside the file's row, which a tap downloads) opens its actions.
        val screen = ComposeDriver(activity)
        // The centre of the last node whose text is the message time, a spot on the bubble away
        // from the file row.
        val at = screen.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == msg.time } == true }.boundsInWindow.center
        val root = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        // A down, then one second of real time with the UI idling, then an up at the same point,
        // together make a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        val end = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < end) { screen.idle(); Thread.sleep(20) }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        idleUntil("the actions open") { screen.hasText("Copy to SecureBox") }
        screen.click("Copy to SecureBox")
        fun box() = runBlocking { client.getSecureBoxItems(null, b.tokenuuid).getOrThrow() }
        idleUntil("the copy is in Bob's SecureBox") { box().isNotEmpty() }

        val item = box().single()
        assertEquals("files", item.category)
        // The box item's file id differs from the chat attachment's, so the copy is stored
        // separately.
        assertNotEquals(msg.attachmentUrl!!.substringAfterLast("/"), item.fileId)
        // The item's metadata opens with Bob's full hash; it holds the title and, under fields.k,
        // the key that decrypts the copied file.
        val meta = JSONObject(MessageCrypto.decryptVaultBlob(item.encryptedData, fullHash))
        assertEquals("numbers.txt", meta.getString("title"))
        val copied = runBlocking { client.downloadEncryptedFile(b.tokenuuid, item.fileId).getOrThrow() }
        assertTrue(plain.contentEquals(MessageCrypto.decryptFile(copied, meta.getJSONObject("fields").getString("k"))))
    }
}
