/*
 * Drives the SecureBox Compose screen under Robolectric against the API client, with a newly
 * registered account for each test. Tests act through ComposeDriver by visible text. They then
 * check both the rendered screen and what the server holds, read back through stored(). Vault
 * blobs are decrypted with the full hash of the account's crypto phrase. Setup must run in this
 * order: animations off, account registered, activity built, content set, then the empty-list text
 * awaited. Gallery and file items arrive through copyFromChat rather than the UI, so those tests
 * wait for the copy action to finish before touching the screen.
 */
package com.calvenix.app.ui.main.securebox

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.main.ChatMessage
import com.calvenix.app.ui.main.CopyToSecureBoxAction
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.getSecureBoxItems
import com.calvenix.shared.model.AccountData
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.enter
import com.calvenix.testing.frames
import com.calvenix.testing.idleUntil
import com.calvenix.testing.tap
import com.calvenix.testing.registerTestAccount
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SecureBoxScreenTest {

    /**
     * Replaced in each setup; its tokenuuid authorizes every server call here, and its
     * cryptoPhrase yields the key that decrypts vault blobs.
     */
    private lateinit var account: AccountData
    private lateinit var screen: ComposeDriver
    private lateinit var activity: ComponentActivity
    /**
     * One client per test instance, shared by stored(), the upload in copyFromChat and the copy
     * action itself.
     */
    private val client = CalvenixApiClient()

    @Before
    fun openScreen() {
        // Animator scale 0 so running animations do not keep the idle waits below from finishing.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        account = registerTestAccount()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The back callback does nothing; profileid is forced non-null, so an account registered
        // without one fails here, before any test runs.
        activity.setContent { SecureBoxScreen({}, account.tokenuuid, account.profileid!!) }
        screen = ComposeDriver(activity)
        // The assertion message is the list of texts on screen, so a failed wait shows what was
        // rendered; the empty list is the start state every test builds on.
        assertTrue(screen.texts().toString(), idleUntil { screen.hasText("Nothing here yet") })
    }

    @After
    fun signOut() {
        // The screen goes first, so that no recomposition is left pending for the next test.
        activity.setContent {}
        // Lets the emptied content compose before the session is cleared.
        frames()
        SessionManager.setActiveAccount(null)
    }

    /**
     * Blocking fetch of one category's items, vault by default; getOrThrow makes a failed request
     * an error instead of an empty list.
     */
    private fun stored(category: String = "vault") = runBlocking { client.getSecureBoxItems(category, account.tokenuuid).getOrThrow() }

    /**
     * On failure the message carries both the rendered texts and the latest toast, since save and
     * load errors may appear only as a toast.
     */
    private fun await(what: String, done: () -> Boolean) =
        assertTrue("$what; on screen: ${screen.texts()} toast: ${ShadowToast.getTextOfLatestToast()}", idleUntil(done))

    /** Puts a chat attachment into SecureBox as chat's "copy to SecureBox" does: uploaded under its key, then copied. */
    private fun copyFromChat(name: String, mime: String, bytes: ByteArray, category: String) {
        // A new key per call encrypts the file before upload, and the same key is passed to the
        // action with the uploaded URL.
        val key = MessageCrypto.generateMasterKey()
        val url = runBlocking { client.uploadEncryptedFile(account.tokenuuid, MessageCrypto.encryptFile(bytes, key), name).getOrThrow() }
        // Only the attachment fields bear on the copy; attachmentSize is the plaintext length, for
        // example 5 for "hello".
        val msg = ChatMessage(id = 1, text = "", isMine = false, time = "10:00", senderName = "bob",
            attachmentUrl = url, attachmentName = name, attachmentMime = mime, attachmentSize = bytes.size)
        // The vault key is the full hash of the crypto phrase; the action runs in a
        // Main-dispatcher scope, so the result is awaited below rather than on return.
        CopyToSecureBoxAction(msg, MessageCrypto.computeFullHash(account.cryptoPhrase), activity, CoroutineScope(Dispatchers.Main),
            key, client, account.tokenuuid!!).invoke()
        // Each test copies one file into an empty account, so exactly one item in the category
        // means this copy landed.
        await("copied into $category") { stored(category).size == 1 }
    }

    /**
     * A 64×48 solid red PNG; the share test keeps these bytes to compare with what is shared.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Opens [title] from the list and waits until its bytes are loaded (the title shows twice: header and content). */
    private fun openMedia(title: String) {
        screen.tap(title)
        // The list shows the title once, so two exact matches separate the opened, loaded view
        // from the list alone.
        await("$title loaded") { screen.texts().count { it == title } == 2 }
    }

    /** Adds a site login through the template sheet and the editor; returns when the list shows it. */
    private fun addSiteLogin(title: String) {
        screen.tap("Add")
        // The template sheet must be on screen before its option can be tapped.
        assertTrue(screen.texts().toString(), idleUntil { screen.hasText("Site login") })
        screen.tap("Site login")
        // Editor fields are addressed by index: 0 title, 1 address, 2 login, 3 secret.
        screen.enter(title, 0)
        screen.enter("https://mail.example", 1)
        screen.enter("ann@mail.example", 2)
        screen.enter("s3cret!", 3)
        screen.tap("Save")
        // Done once the Vault list shows the new title and no empty-state text; the toast is
        // appended to the message to expose a save error.
        assertTrue(screen.texts().toString() + ShadowToast.getTextOfLatestToast(), idleUntil { screen.hasText("Vault") && screen.hasText(title) && !screen.hasText("Nothing here yet") })
    }

    @Test
    fun passwordEntryIsStoredEncryptedAndListedDecrypted() {
        addSiteLogin("Mail account")
        val item = stored().single()
        // The stored blob must not hold the secret in plain text; the blob itself is the failure
        // message.
        assertFalse(item.encryptedData, item.encryptedData.contains("s3cret!"))
        val body = MessageCrypto.decryptVaultBlob(item.encryptedData, MessageCrypto.computeFullHash(account.cryptoPhrase))
        // The decrypted body holds the secret and a quoted "site" token.
        assertTrue(body, body.contains("s3cret!") && body.contains("\"site\""))

        screen.tap("Mail account")
        // The detail view shows the login but hides the secret until it is revealed.
        assertTrue(screen.texts().toString(), screen.hasText("ann@mail.example") && !screen.hasText("s3cret!"))
        screen.clickAfter("••••••••") // reveal
        await("secret revealed") { screen.hasText("s3cret!") }
    }

    @Test
    fun editedEntryIsStoredAndListedUnderItsNewTitle() {
        addSiteLogin("Mail account")
        screen.tap("Mail account")
        screen.clickAfter("Mail account") // Edit, beside the title
        screen.enter("Work mail", 0)
        screen.tap("Save")
        // The old title must be gone, so the edit replaced the entry instead of adding a second
        // one.
        await("listed under the new title") { screen.hasText("Vault") && screen.hasText("Work mail") && !screen.hasText("Mail account") }
        // single() also proves the server still holds exactly one item.
        val body = MessageCrypto.decryptVaultBlob(stored().single().encryptedData, MessageCrypto.computeFullHash(account.cryptoPhrase))
        assertTrue(body, body.contains("Work mail") && body.contains("s3cret!"))
    }

    @Test
    fun entryIsDeletedFromItsMenuAfterConfirming() {
        addSiteLogin("Mail account")
        screen.clickAfter("Mail account") // the card's menu
        screen.tap("Delete")
        // The first Delete only opens the confirmation; the second, on the dialog, deletes.
        await("asked to confirm") { screen.hasText("Delete this item?") }
        screen.tap("Delete")
        await("list empty") { screen.hasText("Nothing here yet") }
        // The server must be empty too, not just the list.
        assertTrue(stored().isEmpty())
    }

    @Test
    fun galleryShowsAnImageCopiedFromChat() {
        copyFromChat("beach.png", "image/png", png(), "gallery")
        screen.tap("Gallery")
        await("thumbnail decoded") { screen.hasText("beach.png") } // the decoded image carries the title
        openMedia("beach.png")
    }

    @Test
    fun filesListsAFileCopiedFromChat() {
        copyFromChat("notes.txt", "text/plain", "hello".toByteArray(), "files")
        screen.tap("Files")
        // "5 B" is the byte length of "hello", shown after the MIME type.
        await("file listed") { screen.hasText("notes.txt") && screen.hasText("text/plain · 5 B") }
    }

    @Test
    fun storedFileIsSavedToTheDevice() {
        copyFromChat("notes.txt", "text/plain", "hello".toByteArray(), "files")
        screen.tap("Files")
        openMedia("notes.txt")
        screen.tap("Save")
        assertEquals("Saved to device", ShadowToast.getTextOfLatestToast())
        // The last insert the resolver recorded must go to Downloads with the stored name and
        // type.
        val insert = shadowOf(activity.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("notes.txt", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("text/plain", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    @Test
    fun galleryImageIsSharedAsAFile() {
        val image = png()
        copyFromChat("beach.png", "image/png", image, "gallery")
        screen.tap("Gallery")
        openMedia("beach.png")
        screen.tap("Share")
        // Share starts a chooser; the ACTION_SEND intent travels inside it as EXTRA_INTENT.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI must read back exactly the original PNG bytes, so what is shared is the
        // decrypted file.
        assertArrayEquals(image, activity.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
