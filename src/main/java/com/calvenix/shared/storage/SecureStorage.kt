/*
 * Declares the contract for saving, finding and deleting account records and for logging in by
 * PIN, password or biometric. It also covers a shared fail counter, the last logged-in profile and
 * per-profile settings. Accounts are reached by profile id, panic password or a string key, and
 * callers only ever receive AccountData values.
 */
package com.calvenix.shared.storage

import com.calvenix.shared.model.AccountData

/**
 * Secure storage interface for account data.
 * Manages accounts across PIN, password, and biometric auth modes.
 */
interface SecureStorage {
    // ---- Account CRUD ----
    fun saveAccount(pin: String, accountData: AccountData)
    /**
     * Unlike saveAccount, this method and saveBiometricAccount take no PIN argument.
     */
    fun savePasswordOnlyAccount(accountData: AccountData)
    fun saveBiometricAccount(accountData: AccountData)
    fun deleteAccountByKey(key: String)
    fun getAccountByProfileId(profileId: Int): AccountData?
    fun getAccountByPanicPassword(password: String): AccountData?
    fun getAllAccounts(): List<AccountData>
    fun updateStoredUsername(profileId: Int, newUsername: String)
    /**
     * The hash parameter is nullable, so callers may pass null here.
     */
    fun updateStoredPanicPassword(profileId: Int, panicPasswordHash: String?)
    fun getAccountCount(): Int
    fun clearAllAccounts()
    fun hasAnyAccount(): Boolean

    // ---- Authentication ----
    fun loginWithPin(pin: String): AccountData?
    fun loginWithPassword(password: String, targetProfileId: Int? = null): AccountData?
    fun loginWithBiometric(): AccountData?
    fun isPasswordUsedAnywhere(password: String): Boolean

    // ---- Settings ----
    fun getFailCount(): Int
    /**
     * Returns an Int while resetFailCount returns nothing, so callers can act on the returned
     * value without a separate getFailCount call.
     */
    fun incrementFailCount(): Int
    fun resetFailCount()
    fun getLastLoggedInProfileId(): Int
    fun setLastLoggedInProfileId(profileId: Int)
    fun getStoredPinLengths(): Set<Int>
    fun getPinForProfile(profileId: Int): String?
    fun updateStoredPasswordAndToken(profileId: Int, newPasswordHash: String, newTokenuuid: String)
    fun hasBiometricAccount(): Boolean
    /**
     * Every settings accessor from here down defaults profileId to null, so callers may omit the
     * profile.
     */
    fun getInactivityTimeout(profileId: Int? = null): Int
    fun setInactivityTimeout(minutes: Int, profileId: Int? = null)
    fun isPinUnlockEnabled(profileId: Int? = null): Boolean
    fun setPinUnlockEnabled(enabled: Boolean, profileId: Int? = null)
    fun isWipeOthersEnabled(profileId: Int? = null): Boolean
    fun setWipeOthersEnabled(enabled: Boolean, profileId: Int? = null)
    fun isNeverAskAgainEnabled(profileId: Int? = null): Boolean
    fun setNeverAskAgainEnabled(enabled: Boolean, profileId: Int? = null)
}
