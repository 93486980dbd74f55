/*
 * Runs MainActivity's sign-in paths end to end: registration with PIN setup, password login with
 * the phrase check, the lockout after failed logins, and the panic-password wipe. Accounts come
 * from the real API client, registered through the UI or by serverAccount. Results are checked on
 * screen through ComposeDriver, in SecureStorageManager's store, and on the server. Each test
 * starts with no stored account, no session, empty SessionSetupManager fields and a reset tracker,
 * since all of these are process-wide. Afterwards close destroys the activity and drops the MQTT
 * link.
 */
package com.calvenix.app.ui.signing

import android.os.Looper
import android.provider.Settings
import com.calvenix.app.MainActivity
import com.calvenix.app.SessionManager
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.session.SessionSetupManager
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.awaitUntil
import com.calvenix.testing.settle
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The signing jobs from MainActivity's welcome screen, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SigningFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var storage: SecureStorageManager
    private val api = CalvenixApiClient()
    /**
     * Null until welcome() builds the activity, so close() also works for a test that never opened
     * one.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun noAccountOnTheDevice() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        storage = SecureStorageManager(app)
        // The secure prefs are cached process-wide: start every test from an empty store.
        storage.getSharedPreferences().edit().clear().commit()
        SessionManager.setActiveAccount(null)
        // Clears sign-in state an earlier login may have left half done.
        SessionSetupManager.pendingAccountData = null
        SessionSetupManager.needsCryptoPhraseVerification = false
        SessionSetupManager.serverHalfHash = null
        InactivityTracker.reset()
    }

    /**
     * The screen leaves with the activity, and its last work lands (see [settle]). The next test
     * connects its own session: a link left reconnecting would hold its connect back.
     */
    @After
    fun close() {
        // The ?. calls skip teardown when no activity was built; pause, stop and destroy run in
        // lifecycle order.
        controller?.pause()?.stop()?.destroy()
        MqttConnectionManager.disconnect()
        settle()
    }

    private fun welcome(): ComposeDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ComposeDriver(controller!!.get())
        // The welcome screen shows only when no account is stored, which the setup ensures.
        screen.awaitUntil("welcome") { hasText("Create an account") }
        return screen
    }

    private fun serverAccount(phrase: String = "river of quiet stones"): Pair<String, String> {
        // nanoTime keeps each name unique on the shared server.
        val name = "jt${System.nanoTime()}"
        // The server gets the first 64 characters of the phrase's full hash.
        val half = MessageCrypto.computeFullHash(phrase).substring(0, 64)
        runBlocking {
            api.registerUser(name, "pass-$name", "hash-$name", "normal", cryptoPhrase = phrase,
                cryptoPhraseHash512 = half, cryptoPhraseEncryptHash512 = MessageCrypto.computeVerifyEncryptHash(phrase)).getOrThrow()
        }
        // Returns the name and the password it was registered with.
        return name to "pass-$name"
    }

    @Test
    fun registerInThreeStepsThenSetAPinStoresTheAccountAndSignsIn() {
        val name = "nova${System.nanoTime()}"
        val screen = welcome()
        screen.click("Create an account")
        screen.awaitUntil("step 1") { hasText("Step 1 of 3") }
        // Field 0 is the nickname, field 1 the password.
        screen.type(name, 0)
        screen.type("secret-pass", 1)
        screen.click("Next")
        screen.awaitUntil("step 2") { hasText("Step 2 of 3") }
        screen.type("river of quiet stones")
        screen.click("Next")
        screen.awaitUntil("step 3") { hasText("Step 3 of 3") }
        screen.click("Create account")
        screen.awaitUntil("PIN setup") { hasText("Set Up PIN") }
        // The name is already taken on the server before any PIN exists, so the account is created
        // at "Create account".
        assertFalse(runBlocking { api.checkUsernameAvailability(name).getOrThrow() })

        screen.type("4821")
        screen.click("Continue")
        screen.awaitUntil("leaving the sign-in") { !hasText("Set Up PIN") }
        // Finding the account by PIN 4821 proves it was stored under that PIN with the phrase from
        // step 2.
        val stored = storage.loginWithPin("4821")
        assertNotNull(stored)
        assertEquals(name, stored!!.username)
        assertEquals("river of quiet stones", stored.cryptoPhrase)
        assertEquals(stored, SessionManager.activeAccount)
        assertTrue(InactivityTracker.isAuthenticated)
    }

    private fun loginScreen(): ComposeDriver = welcome().apply {
        click("Log in")
        awaitUntil("login") { hasText("Welcome back") }
    }

    /** Submits the login form and waits for its answer (the view model holds it 750 ms). */
    private fun ComposeDriver.logIn(name: String, password: String, answer: String) {
        type(name, 0)
        type(password, 1)
        click("Log in")
        awaitUntil(answer) { hasText(answer) }
    }

    @Test
    fun passwordLoginRefusesAWrongPhraseThenChecksItAndSkipsThePin() {
        val (name, password) = serverAccount()
        val screen = loginScreen()
        screen.logIn(name, password, "Unlock your data")
        screen.type("river of loud stones")
        // single() requires exactly one node that accepts text, the phrase field, and that node
        // must be marked as a password.
        val phraseField = screen.nodes().single { androidx.compose.ui.semantics.SemanticsActions.SetText in it.config }
        assertTrue("the phrase is masked", androidx.compose.ui.semantics.SemanticsProperties.Password in phraseField.config)
        screen.click("Verify & continue")
        screen.awaitUntil("wrong phrase refused") { hasText("The encryption phrase is incorrect") }
        screen.type("river of quiet stones")
        screen.click("Verify & continue")
        screen.awaitUntil("PIN setup") { hasText("Set Up PIN") }

        // Skipping the PIN must still store the account and sign in.
        screen.click("Skip, use my password only")
        screen.awaitUntil("leaving the sign-in") { !hasText("Set Up PIN") }
        val stored = storage.getAllAccounts().single()
        assertEquals(name, stored.username)
        assertEquals("river of quiet stones", stored.cryptoPhrase)
        assertEquals(stored.profileid, SessionManager.activeAccount?.profileid)
    }

    @Test
    fun fiveFailedLoginsLockTheFormForThirtySeconds() {
        val (name, password) = serverAccount()
        val screen = loginScreen()
        // Four wrong passwords give the plain error; the fifth hits the limit and shows the
        // 30-second lock.
        repeat(4) {
            screen.logIn(name, "wrong-$it", "Incorrect nickname or password!")
        }
        screen.logIn(name, "wrong-4", "Too many failed attempts. Try again in 30s.")
        screen.type(password, 1)
        // Even with the right password typed, no enabled clickable node labelled "Log in" exists.
        assertTrue(screen.nodes().none { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick) &&
            !it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.Disabled) &&
            it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.any { t -> t.text == "Log in" } })

        // Advances the main looper's clock 31 seconds, one past the lock, so the message must
        // clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(screen.hasText("Too many failed attempts"))
        // No login finished meanwhile, so no account data is pending.
        assertNull(SessionSetupManager.pendingAccountData)
    }

    @Test
    fun panicPasswordAtLoginWipesTheLocalAndTheServerAccount() {
        val (name, password) = serverAccount()
        // A server login supplies the token and profile id the local account needs.
        val auth = runBlocking { api.loginUser(name, password).getOrThrow() }
        val account = AccountData(name, MessageCrypto.encryptPassword(password, auth.profileid!!), "river of quiet stones", auth.tokenuuid, auth.profileid)
        storage.saveAccount("4821", account)
        // The panic password is bound to this profile and must be accepted.
        assertTrue(storage.setPanicPassword(auth.profileid!!, "burn-it-all"))
        // No profile to resume, so the app opens on the welcome screen rather than the lock.
        storage.setLastLoggedInProfileId(-1)

        val screen = loginScreen()
        screen.type(name, 0)
        screen.type("burn-it-all", 1)
        screen.click("Log in")
        // The wipe counts as done once no account is stored locally.
        screen.awaitUntil("local wipe") { !storage.hasAnyAccount() }
        assertNull(storage.loginWithPin("4821"))
        // The nickname is free again and the old password no longer logs in, so the server account
        // is gone too.
        assertTrue(runBlocking { api.checkUsernameAvailability(name).getOrThrow() })
        assertTrue(api.let { runBlocking { it.loginUser(name, password) }.isFailure })
    }
}
