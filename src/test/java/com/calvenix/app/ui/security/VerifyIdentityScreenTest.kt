/*
 * Exercises the lock screen, VerifyIdentityScreen, hosted in a FragmentActivity, with one account
 * saved under PIN 4821 for profile 7. The unlock callback only sets the unlocked flag. Each test
 * then checks that flag together with the session, the tracker and the secure store. Covered are
 * PIN unlock, the switch to the master password after three wrong PINs, fingerprint unlock through
 * Robolectric's biometric shadows, and storing the ask-again choice at unlock.
 */
package com.calvenix.app.ui.security

import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.calvenix.app.SessionManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.model.AccountData
import com.calvenix.testing.ComposeDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class VerifyIdentityScreenTest {

    private lateinit var storage: SecureStorageManager
    private lateinit var account: AccountData
    /**
     * Set only by the screen's unlock callback; JUnit builds a new instance per test, so each test
     * starts at false.
     */
    private var unlocked = false

    @Before
    fun lockedWithOneAccount() {
        val app = RuntimeEnvironment.getApplication()
        // Animations off, as on a test device: the overlay's endless aurora would otherwise keep
        // the looper busy with frames forever.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        storage = SecureStorageManager(app)
        // Exactly one account is stored, so a PIN can match only it.
        storage.clearAllAccounts()
        // The master password is encrypted with profile id 7, the id the timeout checks below
        // read.
        account = AccountData("nova", MessageCrypto.encryptPassword("master-pass", 7), "phrase words", "token-1", 7)
        storage.saveAccount("4821", account)
        InactivityTracker.reset()
        SessionManager.setActiveAccount(null)
    }

    private fun lockScreen(): ComposeDriver {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setContent { VerifyIdentityScreen { unlocked = true } }
        return ComposeDriver(activity)
    }

    /**
     * Taps each digit key by its label, so "4821" is four clicks.
     */
    private fun ComposeDriver.pin(digits: String) = digits.forEach { click(it.toString()) }

    @Test
    fun storedPinUnlocksItsAccount() {
        lockScreen().pin("4821")
        assertTrue(unlocked)
        assertEquals(account, SessionManager.activeAccount)
        // Unlocking also marks the tracker authenticated.
        assertTrue(InactivityTracker.isAuthenticated)
    }

    @Test
    fun threeWrongPinsSwitchToTheMasterPassword() {
        val screen = lockScreen()
        // Three entries of 0000 bring the fail count to 3, where the PIN pad gives way to the
        // master password.
        repeat(3) { screen.pin("0000") }
        assertFalse(unlocked)
        assertEquals(3, storage.getFailCount())
        assertTrue(screen.texts().toString(), screen.hasText("Too many wrong PINs"))

        screen.type("not-it")
        screen.click("Unlock")
        assertFalse(unlocked)
        // A wrong password keeps the screen locked and shows an error.
        assertTrue(screen.hasText("Wrong password"))

        screen.type("master-pass")
        screen.click("Unlock")
        assertTrue(unlocked)
        // The right password unlocks and resets the fail count to 0.
        assertEquals(0, storage.getFailCount())
    }

    @Test
    fun fingerprintUnlocksTheAccountKeptForIt() {
        // Keeps the account for fingerprint unlock; without this a successful prompt has no
        // account to sign in.
        storage.saveBiometricAccount(account)
        // The device's sensor: an enrolled fingerprint, as Robolectric's biometric service reports it.
        val sensor = RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // Makes the biometric manager report that authentication is possible, so the fingerprint
        // option can start a prompt.
        Shadow.extract<ShadowBiometricManager>(sensor).setCanAuthenticate(true)
        val screen = lockScreen()
        screen.click("Fingerprint")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Runs pending work so the prompt's success reaches the screen before the checks.
        screen.idle()
        assertTrue(unlocked)
        assertEquals(account, SessionManager.activeAccount)
    }

    @Test
    fun askAgainChoiceIsStoredOnUnlock() {
        val screen = lockScreen()
        screen.click("Ask again after")
        screen.click("Hours")
        screen.pin("4821")
        // The choice is saved by the PIN unlock: Hours stores 5 × 60 = 300 minutes, and
        // never-ask-again stays off.
        assertEquals(5 * 60, storage.getInactivityTimeout(7))
        assertFalse(storage.isNeverAskAgainEnabled(7))
    }
}
