/*
 * Checks when InactivityTracker locks, working on its process-wide state directly. Each case
 * stores a timeout, resets the tracker, marks it authenticated and backdates the last interaction.
 * It then reads isLocked once the tracker's periodic check has had time to run. The first test
 * drives the tracker alone; the second runs MainActivity and pauses it to see the lock on close.
 * Secure prefs, session and tracker are cleared before each test and the tracker reset after,
 * because all of them outlive a single test.
 */
package com.calvenix.app.ui.security

import android.provider.Settings
import com.calvenix.app.MainActivity
import com.calvenix.app.SessionManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.awaitUntil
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

/** When the app locks: after the chosen minutes, on close for -1, never when the timeout is off. */
@RunWith(RobolectricTestRunner::class)
class InactivityTrackerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var storage: SecureStorageManager

    @Before
    fun freshState() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        storage = SecureStorageManager(app)
        // Empties the secure prefs so stored accounts and timeouts from earlier tests are gone.
        storage.getSharedPreferences().edit().clear().commit()
        SessionManager.setActiveAccount(null)
        InactivityTracker.reset()
    }

    @After
    fun signedOut() = InactivityTracker.reset()

    private fun idleFor(minutes: Int, timeout: Int): Boolean {
        // Timeout in minutes for profile 7, the id of the account the first test saves.
        storage.setInactivityTimeout(timeout, 7)
        InactivityTracker.reset()
        InactivityTracker.isAuthenticated = true
        // For 6 idle minutes the last touch lies 360,000 ms back, past the 300,000 ms of a
        // 5-minute timeout; 4 minutes, 240,000 ms, is not.
        InactivityTracker.lastInteractionTime = System.currentTimeMillis() - minutes * 60_000L
        Thread.sleep(2_500) // the tracker looks once a second
        return InactivityTracker.isLocked.value
    }

    @Test
    fun locksOnlyOnceTheChosenMinutesHavePassedAndNeverWhenOff() {
        val account = AccountData("nova", MessageCrypto.encryptPassword("pw", 7), "phrase", "token", 7)
        storage.saveAccount("4821", account)
        SessionManager.setActiveAccount(account)
        // Tracking starts once; the four cases below then run in sequence.
        InactivityTracker.startTracking(app)

        assertFalse(idleFor(minutes = 4, timeout = 5))
        assertTrue(idleFor(minutes = 6, timeout = 5))
        // With timeout 0 or -1, even 600 idle minutes leave the app unlocked, since -1 locks only
        // on close.
        assertFalse(idleFor(minutes = 600, timeout = 0))
        assertFalse(idleFor(minutes = 600, timeout = -1))
    }

    @Test
    fun timeoutMinusOneLocksWhenTheAppIsClosed() {
        val name = "jt${System.nanoTime()}"
        // A server-registered user, so MainActivity opens on a real token and profile id.
        val auth = runBlocking { CalvenixApiClient().registerUser(name, "pass-$name", "hash-$name", "normal").getOrThrow() }
        val pid = auth.profileid!!
        val account = AccountData(name, MessageCrypto.encryptPassword("pass-$name", pid), "phrase", auth.tokenuuid, pid)
        storage.saveAccount("4821", account)
        storage.setInactivityTimeout(-1, pid)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ComposeDriver(controller.get())
        screen.awaitUntil("hub") { hasText("SecureBox") }
        // Signed in, as an unlock leaves it (the start check, once a process, may have locked).
        Thread.sleep(300)
        SessionManager.setActiveAccount(account)
        InactivityTracker.isAuthenticated = true
        // Clears any lock set by the start check, leaving the state an unlock would.
        InactivityTracker.unlock()

        // Pausing is the close that -1 reacts to; the lock must already be set when pause returns.
        controller.pause()
        assertTrue(InactivityTracker.isLocked.value)
        controller.resume()
        // Resuming must then show the lock screen.
        screen.awaitUntil("the lock screen on return") { hasText("Verify it's you") }
    }
}
