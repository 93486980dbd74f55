/*
 * Tests SecureStorageManager on an emptied store, covering three things. First, an account saved
 * under a PIN opens with that PIN, and only with it, also from a second manager instance; the same
 * test covers the counter of failed tries. Second, a panic password is refused when it equals the
 * master password or names an unknown profile, is found by its own value and never opens the
 * account. Third, saving a new PIN for a profile retires the old one.
 */
package com.calvenix.crypto

import com.calvenix.shared.model.AccountData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageManagerTest {

    /**
     * The last argument is the profile id, 7, that the tests look up again.
     */
    private val account = AccountData("nova", "master-pass", "phrase words", "token-1", 7)
    private lateinit var storage: SecureStorageManager

    @Before
    fun emptyStore() {
        // Each test gets a fresh manager and clears every account, so accounts saved by an earlier
        // test cannot answer its logins.
        storage = SecureStorageManager(RuntimeEnvironment.getApplication())
        storage.clearAllAccounts()
    }

    @Test
    fun accountSavedWithPinUnlocksWithThatPinAndAWrongPinCounts() {
        storage.saveAccount("4821", account)
        // A second instance built on the same application must read what the first saved, so the
        // account outlives the object that stored it.
        val reopened = SecureStorageManager(RuntimeEnvironment.getApplication())
        assertEquals(account, reopened.loginWithPin("4821"))
        assertEquals(7, reopened.lastLoggedInProfileId)
        assertNull(reopened.loginWithPin("0000"))
        // The counter starts from 0 after the wrong PIN, and each increment returns the new count:
        // 1, then 2.
        assertEquals(1, reopened.incrementFailCount())
        assertEquals(2, reopened.incrementFailCount())
        reopened.resetFailCount()
        assertEquals(0, reopened.getFailCount())
    }

    @Test
    fun panicPasswordIsRecognisedAndNeverTheMasterPassword() {
        storage.savePasswordOnlyAccount(account)
        // A panic password equal to the account's master password is refused.
        assertFalse(storage.setPanicPassword(7, "master-pass"))
        assertTrue(storage.setPanicPassword(7, "burn-it"))
        assertEquals(7, storage.getAccountByPanicPassword("burn-it")?.profileid)
        assertNull(storage.loginWithPassword("burn-it"))
        // Profile 99 has no saved account, so no panic password can be set for it.
        assertFalse(storage.setPanicPassword(99, "other"))
    }

    @Test
    fun newPinReplacesTheOldOne() {
        storage.saveAccount("1111", account)
        storage.savePinForProfile(7, "2222")
        assertNull(storage.loginWithPin("1111"))
        assertEquals("2222", storage.getPinForProfile(7))
        assertEquals(account, storage.loginWithPin("2222"))
    }
}
