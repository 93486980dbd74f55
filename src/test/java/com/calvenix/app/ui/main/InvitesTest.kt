/*
 * Tests invite creation, editing, deletion and acceptance in the ControlScreen hub, and
 * InviteDefaultsScreen, against the server reached through CalvenixApiClient. Each test is signed
 * in as a freshly registered account. Screens run in Robolectric activities kept in screens for
 * teardown. Tests click labels through ComposeDriver and use until to poll the main looper until
 * the screen or the server shows the expected state. Invites from other accounts are created
 * directly through the client, then used from the screen by a typed code or by a QR picture handed
 * to CameraScene.
 */
package com.calvenix.app.ui.main

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvenix.app.SessionManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.CalvenixApi
import com.calvenix.stubs.camerax.CameraScene
import com.calvenix.testing.ComposeDriver
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The hub's Invites tab and its sheets against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class InvitesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val client = CalvenixApiClient()
    private lateinit var me: AccountData

    /**
     * A new account per call, unique through System.nanoTime(); its AccountData keeps the same
     * password text and the phrase "phrase".
     */
    private fun register(): AccountData = runBlocking {
        val name = "inv" + System.nanoTime()
        val auth = client.registerUser(name, "pw-hash", "ch", "normal").getOrThrow()
        AccountData(name, "pw-hash", "phrase", auth.tokenuuid, auth.profileid)
    }

    /**
     * Before each test: animations off, a new account for me, marked as a new user for its
     * profile, and made the active account.
     */
    @Before
    fun signIn() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        me = register()
        SecureStorageManager(app).setNewUser(true, me.profileid)
        SessionManager.setActiveAccount(me)
    }

    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()

    /**
     * Clears the camera picture so a later test's scanner sees none, destroys the screens and runs
     * what they posted, then signs out.
     */
    @After
    fun signOut() {
        CameraScene.picture = null
        screens.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        SessionManager.setActiveAccount(null)
    }

    /**
     * Opens a new activity showing content and returns a driver for it; the controller is kept for
     * signOut.
     */
    private fun host(content: @androidx.compose.runtime.Composable () -> Unit): ComposeDriver {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { screens += it }
        controller.get().setContent(content = content)
        return ComposeDriver(controller.get()).apply { layOut = true }
    }

    private fun hub() = host { ControlScreen() }

    /** Runs the main looper until [done] holds, so replies from the server are handled. */
    private fun ComposeDriver.until(what: String, done: ComposeDriver.() -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("$what; toast: ${ShadowToast.getTextOfLatestToast()}; on screen: ${texts()}", done())
    }

    /**
     * me's invites as the server lists them.
     */
    private fun invites() = runBlocking { client.getInvites(me.tokenuuid, me.profileid!!).getOrThrow() }

    /**
     * Walks the creation steps from the empty list: a custom name, expiry 7, an avatar. It then
     * reads the code from the server, which works because this is me's only invite, and waits
     * until the list shows both code and name.
     */
    private fun ComposeDriver.createInvite(contact: String): String {
        until("empty invites screen") { hasText("Create your first invite") }
        click("Create your first invite")
        click("A name I choose")
        type(contact)
        click("Next")
        click("Expires after")
        click("7")
        click("Next")
        click("An avatar")
        click("Create invite")
        until("share step") { hasText("Share your invite") }
        val code = invites().single().code
        click("Done")
        until("the list shows the invite") { hasText(code) && hasText(contact) }
        return code
    }

    @Test
    fun createdInviteIsListedWithItsChoices() {
        val screen = hub()
        screen.createInvite("Bob")
        val invite = invites().single()
        // Each wizard choice comes back from the server; maxUsers 1 is not chosen in the wizard.
        assertEquals("7", invite.expireAfterNum)
        assertEquals(1, invite.maxUsers)
        assertEquals("Bob", invite.contactName)
        assertEquals("custom", invite.contactNameMode)
        assertEquals("avatar", invite.photoMode)
    }

    @Test
    fun expiryIsChangedFromTheInviteMenu() {
        val screen = hub()
        screen.createInvite("Carol")
        // Opens the menu of the only invite; choosing 90 days must be saved as expireAfterNum 90.
        screen.click("Menu")
        screen.click("90 days")
        screen.until("expiry saved") { invites().single().expireAfterNum == "90" && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Expiry updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletedInviteLeavesTheList() {
        val screen = hub()
        val code = screen.createInvite("Dan")
        screen.click("Menu")
        screen.click("Delete")
        // The confirming Delete is in a dialog window, so a second driver is built over that
        // dialog's decor view.
        ComposeDriver { org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView }.click("Delete")
        screen.until("the invite is gone") { !hasText(code) && invites().isEmpty() && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invite deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun typedCodeOfAnotherAccountAddsTheContact() {
        val other = register()
        // The invite belongs to other, with expiry 30; me only enters its code.
        val code = runBlocking { client.createInvite(other.tokenuuid, "30").getOrThrow().invite!!.code }
        val screen = hub()
        screen.until("empty invites screen") { hasText("I have an invite") }
        screen.click("I have an invite")
        screen.click("Enter code")
        screen.type(code)
        screen.click("Activate invite")
        screen.until("accepted") { hasText("Connected with ${other.username}!") }
        screen.click("Done")
        screen.until("the hub has a contact now") { hasText("Go to contacts") }
        screen.click("Go to contacts")
        screen.until("the new contact is listed") { hasText(other.username) }
        // me has exactly one contact, and it is other.
        val contacts = runBlocking { client.getContacts(me.tokenuuid, 50, 0, me.profileid).getOrThrow() }
        assertEquals(other.username, contacts.contacts.single().toUsername)
    }

    @Test
    fun qrCodeOfAnotherAccountSeenByTheCameraAddsTheContact() {
        val other = register()
        val code = runBlocking { client.createInvite(other.tokenuuid, "30").getOrThrow().invite!!.code }
        // Encodes the code as a 240 by 240 QR matrix, drawn black on white pixel by pixel into the
        // picture CameraScene supplies.
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240)
        CameraScene.picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 240) for (y in 0 until 240) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        // With the camera permission granted, Scan QR code reaches acceptance with no further
        // taps.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = hub()
        screen.until("empty invites screen") { hasText("I have an invite") }
        screen.click("I have an invite")
        screen.click("Scan QR code")
        screen.until("accepted") { hasText("Connected with ${other.username}!") }
        val contacts = runBlocking { client.getContacts(me.tokenuuid, 50, 0, me.profileid).getOrThrow() }
        assertEquals(other.username, contacts.contacts.single().toUsername)
    }

    @Test
    fun expiredCodeIsRefusedWithItsMessage() {
        val other = register()
        val invite = runBlocking { client.createInvite(other.tokenuuid, "30").getOrThrow().invite!! }
        runBlocking {
            // Moves the invite's expiry to a past instant, so activating it must fail with the
            // expiry message.
            CalvenixApi().updateInvite(other.tokenuuid, invite.id, null, "2020-01-01T00:00:00Z", null, null, null, null, null, null, null, null).getOrThrow()
        }
        val screen = hub()
        screen.until("empty invites screen") { hasText("I have an invite") }
        screen.click("I have an invite")
        screen.click("Enter code")
        screen.type(invite.code)
        screen.click("Activate invite")
        screen.until("refused") { hasText("This invite has expired.") }
    }

    @Test
    fun unknownCodeIsRefusedWithItsMessage() {
        val screen = hub()
        screen.until("empty invites screen") { hasText("I have an invite") }
        screen.click("I have an invite")
        screen.click("Enter code")
        // A code built from nanoTime that no account issued.
        screen.type("NOSUCH" + System.nanoTime())
        screen.click("Activate invite")
        screen.until("refused") { hasText("Invite code not found.") }
    }

    @Test
    fun savedInviteDefaultsApplyToNewInvites() {
        val screen = host { InviteDefaultsScreen(onBackClick = {}) }
        screen.click("Another name")
        screen.type("Robin")
        screen.click("No photo")
        screen.click("Save")
        screen.until("saved") { ShadowToast.getTextOfLatestToast() == "Invite defaults saved" }
        // Defaults are kept per profile, in preferences keyed by me's profile id.
        assertEquals("none", SecureStorageManager(app).getSharedPreferences().getString("invite_default_photo_mode_${me.profileid}", null))
        assertEquals("Robin", SecureStorageManager(app).getSharedPreferences().getString("invite_default_name_custom_${me.profileid}", null))
        // An invite created with only an expiry comes back with the saved photo mode and name.
        val invite = runBlocking { client.createInvite(me.tokenuuid, "30").getOrThrow().invite!! }
        assertEquals("none", invite.photoMode)
        assertEquals("Robin", invite.nameCustom)
    }

    @Test
    fun inviteDefaultsTheServerRefusesAreNotReportedSaved() {
        // A token the server does not know, so the save is refused.
        SessionManager.setActiveAccount(me.copy(tokenuuid = "revoked-" + System.nanoTime()))
        val screen = host { InviteDefaultsScreen(onBackClick = {}) }
        screen.click("No photo")
        screen.click("Save")
        screen.until("refused") { ShadowToast.getTextOfLatestToast() == "Could not save invite defaults" }
        // Nothing is stored locally when the server refuses.
        assertEquals(null, SecureStorageManager(app).getSharedPreferences().getString("invite_default_photo_mode_${me.profileid}", null))
    }
}
