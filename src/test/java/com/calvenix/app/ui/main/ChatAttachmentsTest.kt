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
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.TestHttpServer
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    companion object {
        var here: Location? = null

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, _ ->
                check(m.name == "getCurrentLocation") { m.name }
                Tasks.forResult(here)
            } as FusedLocationProviderClient
    }
}

/** The chat's attachment jobs, run on the main thread as the chat screen runs them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
class ChatAttachmentsTest {
    /** The server stand-in's address that Surefire sets, restored after each test. */
    private var standIn: String? = null


    private val server = TestHttpServer()
    private val screenActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = screenActivity.get()
    private val key = MessageCrypto.generateMasterKey()
    private val messages = mutableStateListOf<ChatMessage>()
    private val isSending = mutableStateOf(false)

    @Before
    fun pointAtServer() {
        standIn = System.setProperty("calvenix.api.url", server.url)
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // FileProvider keeps its roots in a static cache, and every test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stop() {
        // The screen's coroutines end with it, so that none is left to resume in the next test.
        screenActivity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        if (standIn == null) System.clearProperty("calvenix.api.url") else System.setProperty("calvenix.api.url", standIn)
        server.close()
    }

    private fun launch(block: suspend CoroutineScope.() -> Unit) = CoroutineScope(Dispatchers.Main).launch(block = block)

    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("$what; last toast: ${ShadowToast.getTextOfLatestToast()}; requests: ${server.requests.map { it.path }}", done())
    }

    private fun finish(job: Job) = idleUntil("the send finishes") { job.isCompleted }

    private fun shared(name: String, bytes: ByteArray) =
        FileProvider.getUriForFile(activity, "com.calvenix.app.fileprovider", File(activity.cacheDir, name).apply { writeBytes(bytes) })

    /** Queues the file store's and the message endpoint's answers for one send. */
    private fun answerUploadAndSend(id: Int) {
        server.answer(200, """{"url":"${server.url}/files/f$id"}""")
        server.answer(200, """{"success":true,"message":{"id":$id,"room":"room-5"}}""")
    }

    private fun sentPayload(): JSONObject {
        val req = server.last()
        assertEquals("POST /messages", "${req.method} ${req.path}")
        assertEquals("room-5", req.json.getString("room"))
        return JSONObject(MessageCrypto.decrypt(req.json.getString("body"), key)).put("type", req.json.getString("message_type"))
    }

    private fun uploaded(): ByteArray = server.requests.first { it.path.startsWith("/files?") }.body.let { MessageCrypto.decryptFile(it, key) }

    @Test
    fun documentMetadataIsShownThenSentStripped() {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("docProps/core.xml"))
            z.write("<cp:coreProperties><dc:creator>Alice Smith</dc:creator></cp:coreProperties>".toByteArray())
            z.closeEntry()
        }
        answerUploadAndSend(42)
        val docReveal = mutableStateOf<DocRevealRequest?>(null)
        val job = launch {
            ChatScreenFileUpload(activity, shared("plan.docx", out.toByteArray()), true, messages, CalvenixApiClient(),
                "tok", isSending, docReveal, key, "room-5").run()
        }
        idleUntil("the reveal dialog is asked for") { docReveal.value != null }
        assertEquals("Alice Smith", docReveal.value!!.meta.author)
        assertTrue("nothing leaves before the user has seen it", server.requests.isEmpty())
        docReveal.value!!.onClose()
        finish(job)

        assertEquals("", ProtectorDocuments.read(activity, uploaded(), "plan.docx", null)!!.author)
        val att = sentPayload().also { assertEquals("file", it.getString("type")) }.getJSONObject("att")
        assertEquals("plan.docx", att.getString("n"))
        assertEquals("${server.url}/files/f42", att.getString("u"))
        assertEquals(42L, messages.single().id)
        assertEquals(UploadState.DONE, messages.single().uploadState)
        assertFalse(isSending.value)
    }

    @Test
    fun executableIsRefusedBeforeAnythingIsSent() {
        val job = launch {
            ChatScreenFileUpload(activity, shared("setup.exe", byteArrayOf(0x4d, 0x5a)), true, messages, CalvenixApiClient(),
                "tok", isSending, mutableStateOf(null), key, "room-5").run()
        }
        finish(job)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("can't be sent"))
        assertTrue(server.requests.isEmpty())
        assertTrue(messages.isEmpty())
    }

    @Test
    fun photoLocationIsShownThenSentStripped() {
        val photo = File(activity.cacheDir, "trip.jpg")
        photo.outputStream().use {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        ExifInterface(photo.absolutePath).apply {
            setLatLong(48.8584, 2.2945)
            setAttribute(ExifInterface.TAG_MAKE, "Google")
            saveAttributes()
        }
        answerUploadAndSend(43)
        val photoReveal = mutableStateOf<PhotoRevealRequest?>(null)
        val uri = FileProvider.getUriForFile(activity, "com.calvenix.app.fileprovider", photo)
        val job = launch {
            sendGalleryPhoto(activity, uri, true, messages, key, CalvenixApiClient(), "tok", isSending, photoReveal, "room-5")
        }
        idleUntil("the reveal dialog is asked for") { photoReveal.value != null }
        assertEquals(48.8584, photoReveal.value!!.meta.lat!!, 0.001)
        photoReveal.value!!.onClose()
        finish(job)

        val meta = ProtectorMetadata.read(uploaded())!!
        assertFalse(meta.hasLocation)
        assertEquals(null, meta.make)
        assertEquals("image", sentPayload().getString("type"))
        assertEquals(UploadState.DONE, messages.single().uploadState)
    }

    @Test
    fun voiceNoteIsSentEncrypted() {
        val voice = File(activity.cacheDir, "voice_1.m4a").apply { writeBytes(ByteArray(2000) { it.toByte() }) }
        answerUploadAndSend(44)
        finish(launch { sendVoiceMessage(voice, key, activity, CalvenixApiClient(), "tok", isSending, 4500, "room-5", messages) })
        assertTrue(ByteArray(2000) { it.toByte() }.contentEquals(uploaded()))
        val payload = sentPayload()
        assertEquals("audio", payload.getString("type"))
        assertEquals("audio/mp4", payload.getJSONObject("att").getString("m"))
        assertTrue(payload.getString("t").contains("4s"))
        assertFalse("the recording is removed once sent", voice.exists())
    }

    @Test
    fun locationIsSentFromTheAttachOption() {
        ShadowLocationServices.here = Location("fused").apply { latitude = 41.9; longitude = 12.5 }
        server.answer(200, """{"success":true,"message":{"id":45,"room":"room-5"}}""")
        requestLocationAndSend(activity, CalvenixApiClient(), "tok", "room-5", key, CoroutineScope(Dispatchers.Main), messages)
        idleUntil("the location is sent") { messages.isNotEmpty() }
        val loc = sentPayload()
        assertEquals("location", loc.getString("type"))
        assertEquals(41.9, loc.getDouble("lat"), 1e-9)
        assertEquals(12.5, messages.last().longitude!!, 1e-9)
    }

    @Test
    fun voiceNoteIsPlayedPausedAndResumedOnTheOtherSide() {
        val audio = ByteArray(3000) { (it * 7).toByte() }
        server.answer(200, MessageCrypto.encryptFile(audio, key))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val note = ChatMessage(id = 8, text = "Voice (2s)", isMine = false, time = "10:01", senderName = "bob",
            attachmentUrl = "${server.url}/files/f8", attachmentName = "voice_1.m4a", attachmentMime = "audio/mp4")
        activity.setContent {
            MessageBubble(note, "tok", key, CalvenixApiClient(), mutableStateListOf(note), 9, false, {}, {}, {}, {}, {}, {}, {},
                { _, _, _ -> }, true)
        }
        val screen = ComposeDriver(activity)
        val looper = shadowOf(Looper.getMainLooper())
        fun progress() = screen.nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }.current

        screen.click("Play")
        idleUntil("the note plays") { screen.hasText("Pause") }
        assertEquals("GET /files/f8", server.last().let { "${it.method} ${it.path}" })
        assertTrue(audio.contentEquals(activity.cacheDir.listFiles()!!.single { it.name.startsWith("voice_play_") }.readBytes()))
        // The player's clock moves on; the progress is read every 100 ms of real time.
        looper.idleFor(Duration.ofMillis(1000))
        idleUntil("the progress follows the player") { progress() > 0.4f }
        assertEquals(0.5f, progress(), 0.1f)

        screen.click("Pause")
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(0.5f, progress(), 0.1f)
        screen.click("Play") // resumes where it stopped, without a second download
        looper.idleFor(Duration.ofMillis(500))
        idleUntil("the progress follows the resumed player") { progress() > 0.65f }
        assertEquals(0.75f, progress(), 0.1f)
        assertEquals(1, server.requests.size)
        looper.idleFor(Duration.ofMillis(1000))
        idleUntil("the end of the note resets the player") { screen.hasText("Play") && progress() == 0f }
    }

    @Test
    fun attachmentIsDownloadedAndOpened() {
        val plain = "quarterly numbers".toByteArray()
        server.answer(200, MessageCrypto.encryptFile(plain, key))
        val msg = ChatMessage(id = 7, text = "", isMine = false, time = "10:00", senderName = "bob",
            attachmentUrl = "${server.url}/files/f7", attachmentName = "numbers.txt", attachmentMime = "text/plain", attachmentSize = plain.size)
        activity.setContent {
            MessageBubble(msg, "tok", key, CalvenixApiClient(), mutableStateListOf(msg), 9, false, {}, {}, {}, {}, {}, {}, {},
                { _, _, _ -> }, true)
        }
        ComposeDriver(activity).click("numbers.txt")
        idleUntil("the file is opened") { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("GET /files/f7", server.last().let { "${it.method} ${it.path}" })
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("text/plain", opened.type)
        assertTrue(plain.contentEquals(activity.contentResolver.openInputStream(opened.data!!)!!.readBytes()))
    }

    @Test
    fun attachmentIsCopiedToSecureBox() {
        val msg = ChatMessage(id = 7, text = "", isMine = false, time = "10:00", senderName = "bob",
            attachmentUrl = "${server.url}/files/f7", attachmentName = "numbers.txt", attachmentMime = "text/plain", attachmentSize = 17)
        val fullHash = MessageCrypto.computeFullHash("alpha bravo charlie delta")
        server.answer(200, """{"item":{"id":3,"category":"files","file_id":"f7"}}""")
        activity.setContent {
            ChatScreenItemContent(msg, rememberCoroutineScope(), CalvenixApiClient(), "tok", key, mutableStateListOf(msg), 9, false,
                activity, true, mutableStateOf(null), fullHash, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
                mutableStateOf(false))
        }
        // A long press on the bubble (beside the file's row, which a tap downloads) opens its actions.
        val screen = ComposeDriver(activity)
        val at = screen.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "10:00" } == true }.boundsInWindow.center
        val root = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        val end = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < end) { screen.idle(); Thread.sleep(20) }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        idleUntil("the actions open") { screen.hasText("Copy to SecureBox") }
        screen.click("Copy to SecureBox")
        idleUntil("the copy is sent") { server.requests.size == 1 }
        val copy = server.last()
        assertEquals("POST /securebox/copy-file", "${copy.method} ${copy.path}")
        assertEquals("f7", copy.json.getString("source_file_id"))
        assertEquals("files", copy.json.getString("category"))
        val meta = JSONObject(MessageCrypto.decryptVaultBlob(copy.json.getString("encrypted_data"), fullHash))
        assertEquals("numbers.txt", meta.getString("title"))
        assertEquals(key, meta.getJSONObject("fields").getString("k"))
    }
}
