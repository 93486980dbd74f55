/*
 * Checks how the running app reacts to actions the server pushes on a profile's MQTT control
 * topic: a remote wipe, an invalidated session, a request for the debug log and an announced
 * update. Each test registers and logs in new accounts through the API client and stores one as
 * the active account. It then connects MqttConnectionManager on a worker thread, so the main
 * looper stays free to run the app's reaction. The server is triggered through API calls, raw HTTP
 * or a direct publish. Each test then polls until the effect shows in storage, in session state,
 * in the server's counters or on screen. Before and after each test the link is dropped and the
 * active account is cleared, because both live in process-wide singletons.
 */
package com.calvenix.app

import android.content.Context
import android.provider.Settings
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.app.update.SiteUpdater
import com.calvenix.testing.ComposeDriver
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

/** What the server pushes on calvenix/profile/<pid>/control, through the stand-in and the broker. */
@RunWith(RobolectricTestRunner::class)
class ServerControlTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val client = CalvenixApiClient()
    /**
     * The server's base URL comes from the calvenix.api.url system property; the !! fails
     * construction of the test class if the property is not set.
     */
    private val server = System.getProperty("calvenix.api.url")!!
    /**
     * A getter, so each use constructs a new SecureStorageManager.
     */
    private val storage get() = SecureStorageManager(app)

    @Before
    fun freshState() {
        MqttConnectionManager.disconnect()
        SessionManager.setActiveAccount(null)
        // Clearing the preferences removes every stored account, which the wipe and sign-out tests
        // rely on when they call hasAnyAccount.
        storage.getSharedPreferences().edit().clear().commit()
    }

    @After
    fun leave() {
        MqttConnectionManager.disconnect()
        SessionManager.setActiveAccount(null)
    }

    /** A new account on the server, stored and made active as after a password login. */
    private fun signedIn(): AccountData = runBlocking {
        // The nanosecond time gives each account a new name on the shared server.
        val name = "ctl${System.nanoTime()}"
        client.registerUser(name, "pw-$name", "hash-$name", "user").getOrThrow()
        // A login after registering supplies the token and profile id that are stored.
        val auth = client.loginUser(name, "pw-$name").getOrThrow()
        // The second field, read back later as passwordHash, holds the plain password here; the
        // sign-out test passes it to loginUser and deleteAccount.
        AccountData(name, "pw-$name", "phrase", auth.tokenuuid, auth.profileid).also {
            storage.savePasswordOnlyAccount(it)
            SessionManager.setActiveAccount(it)
        }
    }

    /** Off the main thread, which keeps running the app's main-looper work meanwhile. */
    private fun connect(a: AccountData) {
        var result: Result<Unit>? = null
        // result is written from the worker thread and polled below; it stays null until
        // ensureConnected returns, whether it succeeds or fails.
        thread { result = runBlocking { MqttConnectionManager.ensureConnected(a.username, a.tokenuuid!!, a.profileid!!) } }
        waitFor("the MQTT connection") { result != null }
        // A failed connect fails the test here rather than later as a timeout.
        assertTrue(result!!.isSuccess)
        Thread.sleep(500) // the control topic's subscription reaches the broker
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // The condition is checked first, so one that already holds returns without idling. Each
        // later round advances the app's clock by 100 ms and sleeps 100 ms of real time.
        while (!check()) {
            // The app's clock moves on with the wait: the sign-out first waits out the splash minimum on the main thread.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            // Throws an AssertionError after 20 seconds of wall time.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    private fun http(method: String, path: String, body: String? = null, token: String? = null): String {
        // Builds a single HTTP call to the test server, with an optional bearer token and an
        // optional JSON body.
        val c = URL(server + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toByteArray()) } }
        // getInputStream throws on an error status, so a rejected request fails the test; the body
        // is returned as text.
        return c.inputStream.use { it.readBytes().decodeToString() }.also { c.disconnect() }
    }

    private fun startApp(): ComposeDriver {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // setup() runs MainActivity through to resumed, and the driver wraps that activity.
        return ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @Test
    fun remoteWipeClearsEveryStoredAccount() {
        SessionManager.init(app)
        // This first account is stored but never made the connected one, so the wipe must be shown
        // to clear every stored account, not only the active one.
        signedIn()
        val mine = signedIn()
        connect(mine)

        // A true result only means the server accepted the request; the wipe itself reaches the
        // app over the control topic.
        runBlocking { assertTrue(client.triggerPanicDestroy(mine.tokenuuid!!, mine.profileid!!).getOrThrow()) }

        waitFor("the wipe") { !storage.hasAnyAccount() }
        // The wipe must also drop the active session.
        assertNull(SessionManager.activeAccount)
    }

    @Test
    fun invalidatedSessionSignsTheAppOut() {
        SessionManager.init(app)
        val mine = signedIn()
        connect(mine)
        // The account is deleted from another device: the server invalidates this one's session.
        val other = runBlocking { client.loginUser(mine.username, mine.passwordHash).getOrThrow() }
        // The delete is issued with the second login's token, not with the token of the connected
        // session.
        runBlocking { client.deleteAccount(other.tokenuuid!!, mine.passwordHash).getOrThrow() }

        waitFor("the sign-out") { SessionManager.activeAccount == null }
        // Once signed out, no stored account is left.
        assertFalse(storage.hasAnyAccount())
    }

    @Test
    fun debugLogIsUploadedWhenTheServerAsks() {
        val mine = signedIn()
        startApp()
        connect(mine)
        val probe = JSONObject().put("device_id", "probe").put("session_id", "probe").put("data", "probe").toString()
        // The stand-in answers each upload with how many it holds for the profile; the probes count themselves out.
        var probes = 0
        // Each probe upload raises the stored count itself, so subtracting the probes sent so far
        // leaves only the app's uploads. The first call gives 1 - 1 = 0; after one app upload, the
        // next call gives 3 - 2 = 1.
        fun uploadsByApp() = JSONObject(http("POST", "/api/debug-logs", probe, mine.tokenuuid)).getInt("stored") - ++probes
        assertEquals(0, uploadsByApp())

        runBlocking {
            // Published straight to the control topic from the shared client, without going
            // through the server's API.
            AndroidMqttClient.shared.publish("calvenix/profile/${mine.profileid}/control",
                JSONObject().put("action", "send_debug_log").toString().toByteArray())
        }

        // Every poll sends one more probe; the subtraction keeps those probes out of the count.
        waitFor("the upload") { uploadsByApp() == 1 }
    }

    @Test
    fun updateAnnouncedByTheServerIsOfferedAndDownloaded() {
        val mine = signedIn()
        val screen = startApp()
        connect(mine)
        // The start's own update check has run and found nothing new before the release is published.
        waitFor("the start") { !SessionManager.isChecking.value }
        // The pause and idle give a dialog from the first check time to show before the test
        // asserts that none does.
        Thread.sleep(500)
        screen.idle()
        assertFalse(screen.hasText("New version"))
        // The shadow package manager reports that the app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Keeps the published release info, without apkUrl, so the finally block can put it back.
        val published = JSONObject(http("GET", "/download/apk-info.json")).apply { remove("apkUrl") }
        // A versionCode one above the installed one makes this release newer than the app; the
        // code is sent as a string.
        val release = JSONObject().put("versionCode", (SiteUpdater.installedCode + 1).toString()).put("version", "9.9.9").put("released", true)
        try {
            // Publishing a release makes the stand-in send app_update on every account's control topic.
            http("PUT", "/download/apk-info.json", release.toString())
            waitFor("the update dialog") { screen.hasText("New version 9.9.9") }
            screen.click("Install update")
            // The download is expected in the cache's update folder, named after the package and
            // the new version code.
            val apk = java.io.File(app.cacheDir, "update/com.calvenix.app-${SiteUpdater.installedCode + 1}.apk")
            waitFor("the download and the install session") { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
            // Once an install session exists, the saved file must match the server's app.apk byte
            // for byte.
            assertTrue(apk.readBytes().contentEquals(URL("$server/download/app.apk").readBytes()))
        } finally {
            // Restores the server's release info even when the test fails, because other tests use
            // the same server.
            http("PUT", "/download/apk-info.json", published.toString())
        }
    }
}
