/*
 * Drives MainActivity end to end against the server at calvenix.api.url. Requests are routed
 * through a local Forwarder, so one test can make the server unreachable by stopping it. Each test
 * registers and stores a fresh account, reruns SessionManager's start check, and polls the Compose
 * screen until the check ends. It then asserts on the stored accounts, the session state and the
 * visible text. The class swaps the address property for the forwarder's and restores it
 * afterwards. Per-test setup and teardown clear storage, the lock, MQTT and the composition so the
 * tests do not leak into each other.
 */
package com.calvenix.app

import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.setContent
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.makeContacts
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start check and the hub, from MainActivity against the server stand-in. The app reaches
 * the stand-in through [Forwarder], an address of this class's own that a test can take down:
 * the app's client keeps the server address it first used for the whole process.
 */
@RunWith(RobolectricTestRunner::class)
class HubStartTest {

    /** Passes every request on to the server stand-in while it listens on [port]. */
    class Forwarder(private val target: String) {
        /**
         * Binding port 0 lets the OS choose a free port. The socket is closed right away so
         * HttpServer can bind the same number.
         */
        val port = java.net.ServerSocket(0).use { it.localPort }
        /**
         * Null until up is first called, so down before then does nothing.
         */
        private var server: HttpServer? = null

        /**
         * Each call binds the same port again. This is what lets a test bring the server back
         * after down without changing the address the app already uses.
         */
        fun up() {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                // Copies the path with its query, the method, Content-Type and Authorization onto
                // a new request to the target. No other header is passed on.
                createContext("/") { ex ->
                    val conn = URL(target + ex.requestURI).openConnection() as HttpURLConnection
                    conn.requestMethod = ex.requestMethod
                    ex.requestHeaders["Content-Type"]?.let { conn.setRequestProperty("Content-Type", it.first()) }
                    ex.requestHeaders["Authorization"]?.let { conn.setRequestProperty("Authorization", it.first()) }
                    val body = ex.requestBody.readBytes()
                    // An output stream is opened only when there is a body, so bodiless requests
                    // are sent without one.
                    if (body.isNotEmpty()) { conn.doOutput = true; conn.outputStream.use { it.write(body) } }
                    val code = conn.responseCode
                    // Codes of 400 and above are read from errorStream, because inputStream throws
                    // for them. A null stream becomes an empty body.
                    val answer = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                    conn.contentType?.let { ex.responseHeaders.add("Content-Type", it) }
                    // For HttpServer, a length of -1 means no body and 0 would mean chunked, so an
                    // empty answer must be sent as -1.
                    ex.sendResponseHeaders(code, if (answer.isEmpty()) -1 else answer.size.toLong())
                    ex.responseBody.use { it.write(answer) }
                }
                start()
            }
        }

        /**
         * stop(0) closes at once, without waiting for exchanges in progress.
         */
        fun down() = server?.stop(0)
    }

    companion object {
        /**
         * Read when the companion is initialised, before throughTheForwarder overwrites the
         * property, so it keeps the original address for forwarding and for restoring.
         */
        private val standIn: String = System.getProperty("calvenix.api.url")
        private val forwarder = Forwarder(standIn)

        @BeforeClass @JvmStatic
        fun throughTheForwarder() {
            forwarder.up()
            // From here on, the address the app reads is the forwarder's, and the forwarder passes
            // each request on to standIn.
            System.setProperty("calvenix.api.url", "http://127.0.0.1:${forwarder.port}")
        }

        @AfterClass @JvmStatic
        fun standInAgain() {
            // Restores the original address so test classes that run later in the process do not
            // point at a forwarder that is about to close.
            System.setProperty("calvenix.api.url", standIn)
            forwarder.down()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val storage = SecureStorageManager(app)

    @Before
    fun noStoredAccounts() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // commit writes synchronously, so the store is empty before the start check reads it.
        storage.getSharedPreferences().edit().clear().commit()
        InactivityTracker.reset()
        SessionManager.setActiveAccount(null)
        // SessionManager runs its start check once a process; let that first check (if this is the
        // first start here) finish on the empty store, so each test reruns it below.
        SessionManager.init(app)
        // waitUntil gives up after 25 s, so a check that never ends makes the later asserts fail
        // rather than hang the test.
        waitUntil { !SessionManager.isChecking.value }
    }

    private var activity: MainActivity? = null

    @After
    fun signedOut() {
        MqttConnectionManager.disconnect()
        SessionManager.setActiveAccount(null)
        // Drop the composition and run what it left on the main looper: work the test's end
        // discards would stop later screens recomposing.
        activity?.setContent {}
        // Three rounds of a 100 ms sleep followed by idling the main looper give the leftover
        // posted work time to run before the next test.
        repeat(3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** A returning user: registered and logged in, stored under a PIN, who opted out of the lock. */
    private fun storeAccount(token: ((String?) -> String?) = { it }): AccountData = runBlocking {
        // The name is made unique per call for the shared server. For example, a nanoTime of
        // 1234567890123 gives "hub567890123".
        val name = "hub${System.nanoTime() % 1_000_000_000}"
        val client = CalvenixApiClient()
        // getOrThrow fails the test at once if the server refuses the registration or the login.
        client.registerUser(name, "pw-$name", "hash-$name", "user").getOrThrow()
        val login = client.loginUser(name, "pw-$name").getOrThrow()
        val pid = login.profileid!!
        // token decides what is stored in place of the login's tokenuuid. The default keeps it,
        // and a test can pass a token the server never issued. The account is saved under PIN
        // 4821.
        AccountData(name, MessageCrypto.encryptPassword("pw-$name", pid), "", token(login.tokenuuid), pid).also {
            storage.saveAccount("4821", it)
            storage.setLastLoggedInProfileId(pid)
            // This opt-out is why validTokenKeepsTheAccountAndOpensTheHubOnContacts can expect the
            // app to start unlocked.
            storage.setNeverAskAgain(pid, true)
        }
    }

    /** Starts MainActivity with a fresh start check: the same check the offline dialog's Retry reruns. */
    private fun start(): ComposeDriver {
        // The check is started anew before the activity is built, since init alone runs it only
        // once per process.
        SessionManager.retryStartupCheck(app)
        val screen = ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it })
        // Each poll idles the screen so the UI can react while the check runs in the background.
        waitUntil { screen.idle(); !SessionManager.isChecking.value }
        repeat(5) { Thread.sleep(200); screen.idle() }
        return screen
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 25_000
        // Returns silently when time runs out. Callers rely on their own asserts to catch that
        // case.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(100)
    }

    @Test
    fun validTokenKeepsTheAccountAndOpensTheHubOnContacts() {
        val account = storeAccount()
        val screen = start()
        assertTrue(storage.hasAnyAccount())
        // The stored account's profile id must be the one that became active.
        assertEquals(account.profileid, SessionManager.activeAccount?.profileid)
        assertFalse(InactivityTracker.isLocked.value)
        // The Contacts tab, empty for a new account, under the hub's bottom bar.
        assertTrue(screen.texts().toString(), screen.hasText("Activate an invite") && screen.hasText("SecureBox"))
    }

    @Test
    fun tokenTheServerRefusesRemovesTheAccountAndStartsOnWelcome() {
        // A token the server never issued, kept unique by the nanoTime suffix. The start check
        // must then delete the stored account.
        storeAccount { "refused-" + System.nanoTime() }
        val screen = start()
        assertFalse(storage.hasAnyAccount())
        assertTrue(screen.texts().toString(), screen.hasText("Create an account"))
    }

    @Test
    fun hubTabsSwitch() {
        val account = storeAccount()
        val screen = start()
        val shown = listOf(
            "Invites" to "Create your first invite",
            "SecureBox" to "Nothing here yet",
            "Settings" to "Signed in as",
            "Contacts" to "Activate an invite"
        )
        // Visits the tabs in order and ends on Contacts, the tab the hub opened on. After each
        // click the screen gets three 200 ms settle rounds.
        for ((tab, content) in shown) {
            screen.click(tab)
            repeat(3) { Thread.sleep(200); screen.idle() }
            assertTrue("$tab: ${screen.texts()}", screen.hasText(content))
            // The Settings tab must also show the username of the stored account.
            if (tab == "Settings") assertTrue(screen.hasText(account.username))
        }
    }

    @Test
    fun serverDownShowsTheOfflineDialogAndRetrySucceedsOnceItIsUp() {
        storeAccount()
        // Stopping the forwarder makes the app's requests fail, while the address it holds stays
        // the same for the Retry.
        forwarder.down()
        val screen = try {
            start().also { screen ->
                assertTrue(SessionManager.isOffline.value)
                assertTrue(screen.texts().toString(), screen.hasText("Unable to reach the server"))
                assertTrue(storage.hasAnyAccount())
            }
        } finally {
            // In finally, so the forwarder comes back even if an assert fails, and the Retry and
            // later tests can reach the server.
            forwarder.up()
        }
        // Retry reruns the start check, this time through the forwarder that is up again.
        screen.click("Retry")
        waitUntil { screen.idle(); !SessionManager.isChecking.value }
        repeat(5) { Thread.sleep(200); screen.idle() }
        assertFalse(SessionManager.isOffline.value)
        assertTrue(screen.texts().toString(), screen.hasText("Activate an invite") && screen.hasText("SecureBox"))
    }

    @Test
    fun contactRowOnTheHubOpensTheChat() {
        val account = storeAccount()
        val name = runBlocking {
            val client = CalvenixApiClient()
            // A second user is registered, and makeContacts links it to the stored account, so
            // that account's contact list has exactly one entry.
            val other = client.registerUser("pal${System.nanoTime() % 1_000_000_000}", "pw-pal", "hash-pal", "user").getOrThrow()
            makeContacts(other.tokenuuid, other.profileid, account.tokenuuid)
            // single() fails unless there is exactly one contact. The test expects the row to show
            // displayName, or toUsername when it is null.
            client.getContacts(account.tokenuuid, 50).getOrThrow().contacts.single().let { it.displayName ?: it.toUsername!! }
        }
        val screen = start().apply { layOut = true }
        waitUntil { screen.idle(); screen.hasText(name) }
        screen.click(name)
        // "Clear chat" is the text the test takes as proof that the chat screen opened.
        waitUntil { screen.idle(); screen.hasText("Clear chat") }
        assertTrue(screen.texts().toString(), screen.hasText("Clear chat"))
    }
}
