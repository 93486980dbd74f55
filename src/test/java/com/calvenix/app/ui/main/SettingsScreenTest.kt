package com.calvenix.app.ui.main

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.getDevices
import com.calvenix.shared.model.AccountData
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.enter
import com.calvenix.testing.frames
import com.calvenix.testing.idleUntil
import com.calvenix.testing.tap
import com.calvenix.testing.registerTestAccount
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val client = CalvenixApiClient()
    private val storage = SecureStorageManager(app)
    private lateinit var account: AccountData
    private lateinit var screen: ComposeDriver
    private lateinit var activity: ComponentActivity

    @Before
    fun openSettings() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        CalvenixLocaleManager.setLanguage("en", app)
        account = registerTestAccount()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SettingsScreen {} }
        screen = ComposeDriver(activity)
    }

    @After
    fun reset() {
        // The screen goes first, so that no recomposition is left pending for the next test.
        activity.setContent {}
        frames()
        CalvenixLocaleManager.setLanguage("en", app)
        SessionManager.setActiveAccount(null)
    }

    private fun login(name: String, password: String) =
        runBlocking { client.loginUser(name, password, "Mobile", "dev-2", "Robolectric", "15", null) }

    private fun await(what: String, done: () -> Boolean) =
        assertTrue("$what; on screen: ${screen.texts()} toast: ${ShadowToast.getTextOfLatestToast()}", idleUntil(done))

    @Test
    fun nicknameChangeReachesServerAndStore() {
        screen.tap("Security options")
        screen.tap("Nickname")
        val name = account.username + "x"
        screen.enter(name)
        screen.tap("Save")
        val pid = account.profileid!!
        await("nickname stored") { storage.getAccountByProfileId(pid)?.username == name }
        assertEquals(name, SessionManager.activeAccount?.username)
        assertTrue(login(name, "pw-1").isSuccess)
    }

    @Test
    fun changedPasswordRefusesTheOldOne() {
        screen.tap("Security options")
        screen.tap("Master password")
        screen.enter("pw-1", 0)
        screen.enter("pw-2", 1)
        screen.enter("pw-2", 2)
        screen.tap("Save")
        await("password changed") { SessionManager.activeAccount?.passwordHash == "pw-2" }
        assertTrue(login(account.username, "pw-1").isFailure)
        assertTrue(login(account.username, "pw-2").isSuccess)
        assertEquals("pw-2", storage.getAccountByProfileId(account.profileid!!)?.passwordHash)
    }

    @Test
    fun chosenLockTimeoutIsStored() {
        screen.tap("Security options")
        screen.tap("Verify it's you")
        screen.tap("30 Minutes")
        screen.tap("Save")
        await("timeout stored") { storage.getInactivityTimeout(account.profileid) == 30 }
    }

    @Test
    fun protectorToggleIsKeptLocallyAndOnServer() {
        screen.tap("Protector")
        val before = login(account.username, "pw-1").getOrThrow().protector_deactivate_url
        screen.tap("Disable links")
        val key = "protector_deactivate_url_${account.profileid}"
        await("stored locally") { storage.sharedPreferences.getBoolean(key, before) != before }
        await("sent to server") { login(account.username, "pw-1").getOrThrow().protector_deactivate_url != before }
    }

    @Test
    fun otherDeviceIsListedAndRevoked() {
        login(account.username, "pw-1").getOrThrow() // a second device signs in
        screen.tap("Devices")
        await("two devices listed") { screen.hasText("This device") && screen.hasText("Sign out") }
        screen.tap("Sign out")
        await("asked to confirm") { screen.hasText("Sign out this device?") }
        screen.tap("Sign out")
        await("revoked") { runBlocking { client.getDevices(account.tokenuuid!!).getOrThrow().size } == 1 }
        await("list reloaded") { !screen.texts().contains("Sign out") }
    }

    @Test
    fun greekLanguageTurnsTheScreenGreek() {
        screen.tap("Language")
        screen.tap("Ελληνικά")
        await("Greek titles") { screen.hasText("Επιλογές ασφαλείας") }
        assertEquals("gr", CalvenixLocaleManager.currentLanguage.value)
    }

    @Test
    fun deletedAccountCanNoLongerSignIn() {
        screen.tap("Delete account")
        screen.enter("pw-1")
        screen.tap("Delete")
        await("account gone") { screen.hasText("Your account was deleted.") }
        assertTrue(login(account.username, "pw-1").isFailure)
    }
}
