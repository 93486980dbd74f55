package com.calvenix.app.ui.main.securebox

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvenix.app.SessionManager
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
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class SecureBoxScreenTest {

    private lateinit var account: AccountData
    private lateinit var screen: ComposeDriver
    private lateinit var activity: ComponentActivity
    private val client = CalvenixApiClient()

    @Before
    fun openScreen() {
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        account = registerTestAccount()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SecureBoxScreen({}, account.tokenuuid, account.profileid!!) }
        screen = ComposeDriver(activity)
        assertTrue(screen.texts().toString(), idleUntil { screen.hasText("Nothing here yet") })
    }

    @After
    fun signOut() {
        // The screen goes first, so that no recomposition is left pending for the next test.
        activity.setContent {}
        frames()
        SessionManager.setActiveAccount(null)
    }

    private fun stored() = runBlocking { client.getSecureBoxItems("vault", account.tokenuuid).getOrThrow() }

    /** Adds a site login through the template sheet and the editor; returns when the list shows it. */
    private fun addSiteLogin(title: String) {
        screen.tap("Add")
        assertTrue(screen.texts().toString(), idleUntil { screen.hasText("Site login") })
        screen.tap("Site login")
        screen.enter(title, 0)
        screen.enter("https://mail.example", 1)
        screen.enter("ann@mail.example", 2)
        screen.enter("s3cret!", 3)
        screen.tap("Save")
        assertTrue(screen.texts().toString() + ShadowToast.getTextOfLatestToast(), idleUntil { screen.hasText("Vault") && screen.hasText(title) && !screen.hasText("Nothing here yet") })
    }

    @Test
    fun passwordEntryIsStoredEncryptedAndListedDecrypted() {
        addSiteLogin("Mail account")
        val item = stored().single()
        assertFalse(item.encryptedData, item.encryptedData.contains("s3cret!"))
        val body = MessageCrypto.decryptVaultBlob(item.encryptedData, MessageCrypto.computeFullHash(account.cryptoPhrase))
        assertTrue(body, body.contains("s3cret!") && body.contains("\"site\""))

        screen.tap("Mail account")
        assertTrue(screen.texts().toString(), screen.hasText("ann@mail.example") && !screen.hasText("s3cret!"))
    }
}
