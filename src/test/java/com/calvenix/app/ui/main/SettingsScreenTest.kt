/*
 * Exercises SettingsScreen, and the ControlScreen hub for the language test, with a freshly
 * registered account whose password is pw-1. openSettings shows the screen before each test, and
 * each test taps through it with ComposeDriver. await then polls the main looper until the server,
 * SecureStorageManager, SessionManager or the screen reflects the change. reset destroys the
 * activity, settles the looper, and puts back the language, the broker connection and the active
 * account. Changes are checked where they should land: a new login, preferences, the device list
 * or the clipboard.
 */
package com.calvenix.app.ui.main

import android.Manifest
import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvenix.app.MainActivity
import com.calvenix.app.SessionManager
import com.calvenix.app.service.CalvenixSoundPlayer
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixLogger
import com.calvenix.network.getDevices
import com.calvenix.shared.model.AccountData
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.settle
import com.calvenix.testing.enter
import com.calvenix.testing.idleUntil
import com.calvenix.testing.tap
import com.calvenix.testing.registerTestAccount
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val client = CalvenixApiClient()
    private val storage = SecureStorageManager(app)
    private lateinit var account: AccountData
    private lateinit var screen: ComposeDriver
    private lateinit var controller: ActivityController<ComponentActivity>
    /**
     * Reads the current controller on each use, so it follows the one openSettings made.
     */
    private val activity get() = controller.get()

    @Before
    fun openSettings() {
        // Animations off and English first, so labels match the strings tapped below.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        CalvenixLocaleManager.setLanguage("en", app)
        // A new account for every test; later logins use its password pw-1.
        account = registerTestAccount()
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent { SettingsScreen {} }
        screen = ComposeDriver(activity)
    }

    @After
    fun reset() {
        // The screen goes first, with the activity, and its last work lands before Robolectric
        // clears the main looper: a Compose dispatch cleared there would stall the next test's screen.
        controller.pause().stop().destroy()
        settle()
        // Back to English in case a test switched the language.
        CalvenixLocaleManager.setLanguage("en", app)
        MqttConnectionManager.disconnect() // the hub of the language test links to the broker
        SessionManager.setActiveAccount(null)
    }

    /**
     * Signs in as a further device with the given name and password; the Result says whether the
     * server accepted it.
     */
    private fun login(name: String, password: String) =
        runBlocking { client.loginUser(name, password, "Mobile", "dev-2", "Robolectric", "15", null) }

    /**
     * Asserts that idleUntil saw done come true, showing the screen texts and the latest toast
     * otherwise.
     */
    private fun await(what: String, done: () -> Boolean) =
        assertTrue("$what; on screen: ${screen.texts()} toast: ${ShadowToast.getTextOfLatestToast()}", idleUntil(done))

    @Test
    fun nicknameChangeReachesServerAndStore() {
        screen.tap("Security options")
        screen.tap("Nickname")
        // The current username plus x, which must reach storage, the session and a server sign-in.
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
        // The three fields in order: current password pw-1, then the new one twice.
        screen.enter("pw-1", 0)
        screen.enter("pw-2", 1)
        screen.enter("pw-2", 2)
        screen.tap("Save")
        // The session keeps the new password as given.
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
        // The server's value before the tap; both the local preference and the server must end up
        // opposite to it.
        val before = login(account.username, "pw-1").getOrThrow().protector_deactivate_url
        screen.tap("Disable links")
        val key = "protector_deactivate_url_${account.profileid}"
        // before is also the default, so a missing key does not count as changed.
        await("stored locally") { storage.sharedPreferences.getBoolean(key, before) != before }
        await("sent to server") { login(account.username, "pw-1").getOrThrow().protector_deactivate_url != before }
    }

    @Test
    fun protectorKeepsTheActiveProfilesTogglesWhenAnotherSignedInLast() {
        // Another profile is made the last signed-in one, with the toggle off; the screen must
        // still write the active profile's key, which becomes true.
        val other = account.profileid!! + 1
        storage.setLastLoggedInProfileId(other)
        storage.sharedPreferences.edit().putBoolean("protector_deactivate_url_$other", false).commit()
        screen.tap("Protector")
        await("the active profile keeps its own value") {
            storage.sharedPreferences.getBoolean("protector_deactivate_url_${account.profileid}", false)
        }
    }

    @Test
    fun otherDeviceIsListedAndRevoked() {
        // That sign-in counts as a second device, so the list has two.
        login(account.username, "pw-1").getOrThrow() // a second device signs in
        screen.tap("Devices")
        await("two devices listed") { screen.hasText("This device") && screen.hasText("Sign out") }
        // The first Sign out opens the confirmation; the second confirms it.
        screen.tap("Sign out")
        await("asked to confirm") { screen.hasText("Sign out this device?") }
        screen.tap("Sign out")
        await("revoked") { runBlocking { client.getDevices(account.tokenuuid!!).getOrThrow().size } == 1 }
        // contains matches whole texts, so this waits until no Sign out button is left.
        await("list reloaded") { !screen.texts().contains("Sign out") }
    }

    @Test
    fun greekLanguageTurnsTheScreenGreek() {
        // Replaces the content with the hub, so the tab labels are checked too.
        activity.setContent { ControlScreen() } // the hub: its tabs, and this screen under Settings
        screen.tap("Settings")
        screen.tap("Language")
        screen.tap("Ελληνικά")
        await("Greek list and tabs") {
            screen.hasText("Επιλογές ασφαλείας") && screen.hasText("Διαγραφή λογαριασμού") && screen.hasText("Επαφές")
        }
        // Greek is stored under the code gr.
        assertEquals("gr", CalvenixLocaleManager.currentLanguage.value)
        // The Language item now has its Greek label.
        screen.tap("Γλώσσα")
        screen.tap("Русский")
        await("Russian list and tabs") { screen.hasText("Удалить аккаунт") && screen.hasText("Контакты") }
    }

    @Test
    fun deletedAccountCanNoLongerSignIn() {
        screen.tap("Delete account")
        screen.enter("pw-1")
        screen.tap("Delete")
        await("account gone") { screen.hasText("Your account was deleted.") }
        assertTrue(login(account.username, "pw-1").isFailure)
    }

    @Test
    fun pinUnlockIsEnabledShownAndChanged() {
        val pid = account.profileid!!
        // Starts with PIN unlock off, so the switch turns it on.
        storage.setPinUnlockEnabled(false, pid)
        screen.tap("Security options")
        // clickAfter presses the control after the label, here its switch.
        screen.clickAfter("Unlock with PIN") // its switch
        await("PIN unlock on") { storage.isPinUnlockEnabled(pid) && screen.hasText("View PIN") }
        screen.tap("View PIN")
        await("PIN shown") { screen.hasText("1234") }
        screen.tap("Close")
        screen.tap("Change PIN")
        screen.enter("654321", 0)
        screen.enter("654321", 1)
        screen.tap("Save")
        await("PIN changed") { storage.getPinForProfile(pid) == "654321" && screen.hasText("Successfully PIN Changed") }
        // The new PIN signs in; the old one, 1234, no longer does.
        assertNotNull(storage.loginWithPin("654321"))
        assertNull(storage.loginWithPin("1234"))
    }

    @Test
    fun fingerprintUnlockIsKeptForThisAccount() {
        // The shadow reports a weak biometric that can authenticate, so the fingerprint switch can
        // be turned on.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        }
        screen.tap("Security options")
        screen.clickAfter("Unlock with fingerprint")
        await("biometric login stored") { storage.loginWithBiometric()?.profileid == account.profileid }
    }

    @Test
    fun panicPasswordAndWipeOfOtherDevicesAreStored() {
        screen.tap("Security options")
        screen.tap("Set panic password")
        screen.enter("panic-9", 0)
        screen.enter("panic-9", 1)
        screen.tap("Save")
        // The panic password leads to this account's profile.
        await("panic password stored") { storage.getAccountByPanicPassword("panic-9")?.profileid == account.profileid }
        screen.tap("OK")
        screen.clickAfter("Wipe my other devices too")
        await("wipe others on") { storage.isWipeOthersEnabled(account.profileid) }
    }

    @Test
    fun chosenSoundIsStoredAndPreviewed() {
        // The picker is a popup that polls its position every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        // 16 ms frames, which come only as the clock is moved.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects each player's shadow as it is made, so the preview's state can be read.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Every media source reports a length of 5000 ms and no preparation delay, so the preview
        // can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        screen.tap("Sounds")
        screen.tap("Message Receive") // the incoming-message picker
        screen.tap("New Message 2")
        // New Message 2 is stored under its sound name for this profile, and CalvenixSoundPlayer
        // reads the same choice.
        await("stored") { storage.sharedPreferences.getString("sound_incoming_${account.profileid}", null) == "snd_04newmessage2" }
        assertEquals("snd_04newmessage2", CalvenixSoundPlayer.incomingChannelSound(app))
        await("preview playing") { players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED }
    }

    @Test
    fun permissionsShowTheirStateAndOpenTheirSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.tap("Permissions")
        // Only the camera was granted, so exactly one GRANTED shows; RECORD_AUDIO is marked
        // REQUIRED.
        await("states shown") { screen.hasText("RECORD_AUDIO") && screen.hasText("REQUIRED") && screen.texts().count { it == "GRANTED" } == 1 }
        screen.click("Allow") // the last one: install updates
        // The started intent opens the unknown-sources settings for this package.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun diagnosticsAreShownAndCopied() {
        screen.tap("About the app")
        // The version string and the account name both show, and both must be in the copied text.
        await("diagnostics shown") { screen.hasText("3.7.6") && screen.hasText(account.username) }
        screen.tap("Copy diagnostics for support")
        await("copied") { screen.hasText("Copied to clipboard") }
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("Version: 3.7.6") && clip.contains("Signed in as: ${account.username}"))
    }

    @Test
    fun manualUpdateCheckReadsTheServerManifest() {
        screen.tap("About the app")
        screen.tap("Check for updates")
        await("answer shown") { screen.hasText("You're on the latest version.") }
    }

    @Test
    fun supportRequestMakesSupportAContact() {
        // Support's profile id, to be found among the contacts afterwards.
        val support = runBlocking { client.getSupportInfo(account.tokenuuid) }.getOrThrow().profileId
        screen.tap("Help & contact")
        screen.tap("Connect with calvenix Support")
        await("chat with support") { screen.hasText("Message calvenix Support") }
        val contacts = runBlocking { client.getContacts(account.tokenuuid, 200) }.getOrThrow().contacts
        assertTrue(contacts.any { it.toProfileId == support })
    }

    @Test
    fun debugLogIsUploaded() {
        // The logger needs init before it writes the session log that is sent.
        CalvenixLogger.init(app) // as MainActivity does at start
        CalvenixLogger.i("SettingsScreenTest", "a line for the session log")
        screen.tap("Debug logs")
        screen.tap("Send last session")
        await("sent") { screen.hasText("Last session sent ✓") }
    }

    @Test
    fun pushDeliveryChoiceIsStored() {
        screen.tap("Push delivery")
        await("choices shown") { screen.hasText("Close") }
        screen.tap("calvenix connection")
        // calvenix connection is stored as service for this profile.
        await("stored") { storage.sharedPreferences.getString("push_delivery_${account.profileid}", null) == "service" }
    }

    @Test
    fun logOutForgetsTheAccountsAndRestarts() {
        screen.tap("Signed in as")
        screen.tap("Log Out")
        // Both the active account and every stored account are gone.
        await("signed out") { SessionManager.activeAccount == null && !storage.hasAnyAccount() }
        // The app restarts through MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
