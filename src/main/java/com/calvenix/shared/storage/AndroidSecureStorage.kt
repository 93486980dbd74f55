/*
 * Keeps login accounts as Gson JSON in encrypted SharedPreferences, under keys built from a PIN, a
 * profile id or username, or a single biometric slot. Any lookup that is not by exact key scans
 * every account key, parses each entry and compares its fields. Per-profile settings are keyed by
 * profile id. When no id is passed they use the stored last-logged-in id, and -1 means there is
 * none. All instances share one preferences object that the companion creates lazily.
 */
package com.calvenix.shared.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.calvenix.shared.model.AccountData

class AndroidSecureStorage(context: Context) : SecureStorage {

    companion object {
        /**
         * Volatile so that a thread reading outside the lock sees a fully built instance once
         * another thread has published it.
         */
        @Volatile private var cachedPrefs: SharedPreferences? = null

        /**
         * Obtiene o crea las SharedPreferences encriptadas con caché estática.
         */
        fun getOrCreatePrefs(context: Context): SharedPreferences {
            // Double-checked locking: the first read skips the lock once the cache is filled, and
            // the second read inside the lock stops two racing threads from each creating the
            // preferences.
            return cachedPrefs ?: synchronized(this) {
                cachedPrefs ?: run {
                    // Uses the application context so the static cache is not tied to a
                    // short-lived context passed in by a caller.
                    val appContext = context.applicationContext
                    val masterKey = MasterKey.Builder(appContext)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    // AES256_SIV encrypts key names the same way each time, so looking up a fixed
                    // key name still finds its entry; values use AES256_GCM.
                    val prefs = EncryptedSharedPreferences.create(
                        appContext,
                        "calvenix_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
                    // The cache is set only after creation succeeds, so a thrown exception leaves
                    // it null and the next call tries again.
                    cachedPrefs = prefs
                    prefs
                }
            }
        }

        /** Calienta el caché */
        fun prewarm(context: Context) {
            // Calling this early moves the key and file setup cost away from the first real read
            // or write.
            getOrCreatePrefs(context)
        }
    }

    /**
     * Every instance points at the same cached object, so writes through one instance are seen by
     * all others.
     */
    val sharedPreferences: SharedPreferences = getOrCreatePrefs(context)

    private val gson = Gson()

    /** The getter spelling that the app's screens call beside the property. */
    @JvmName("sharedPreferencesOf")
    fun getSharedPreferences(): SharedPreferences = sharedPreferences

    /**
     * Read fresh on each access; it is -1 when no id has been stored.
     */
    val lastLoggedInProfileId: Int
        @JvmName("lastLoggedInProfileIdOf") get() = getLastLoggedInProfileId()

    fun updateUsername(profileId: Int, newName: String) = updateStoredUsername(profileId, newName)

    fun updatePassword(profileId: Int, newPassword: String) {
        val account = getAccountByProfileId(profileId) ?: return
        // The new value goes into passwordHash of every entry for the profile while keeping its
        // token; a null token is written back as an empty string.
        updateStoredPasswordAndToken(profileId, newPassword, account.tokenuuid.orEmpty())
    }

    /** False when there is no such account or the password is already in use as a password. */
    fun setPanicPassword(profileId: Int, panicPassword: String): Boolean {
        // isPasswordUsedAnywhere also checks panic values, including this profile's current one,
        // so reusing any existing password or panic value is refused.
        if (getAccountByProfileId(profileId) == null || isPasswordUsedAnywhere(panicPassword)) return false
        updateStoredPanicPassword(profileId, panicPassword)
        return true
    }

    /** The PIN is part of the entry's key, so a new PIN moves the profile's PIN entry. */
    fun savePinForProfile(profileId: Int, pin: String) {
        val account = getAccountByProfileId(profileId) ?: return
        // Example: changing PIN 1234 to 5678 removes account_pin_1234 and then writes
        // account_pin_5678. If the profile had no PIN entry, its password or biometric data
        // becomes a new PIN entry.
        getPinForProfile(profileId)?.let { deleteAccountByKey("account_pin_$it") }
        saveAccount(pin, account)
    }

    fun setNeverAskAgain(profileId: Int, never: Boolean) = setNeverAskAgainEnabled(never, profileId)

    fun clearBiometricAccount() = deleteAccountByKey("account_biometric")

    /**
     * The PIN is the whole key, so saving a second account with the same PIN overwrites the first.
     * A non-null profileid also becomes the last-logged-in id.
     */
    override fun saveAccount(pin: String, accountData: AccountData) {
        val json = gson.toJson(accountData)
        sharedPreferences.edit().apply {
            putString("account_pin_$pin", json)
            accountData.profileid?.let { putInt("last_logged_in_profileid", it) }
            apply()
        }
    }

    override fun savePasswordOnlyAccount(accountData: AccountData) {
        val json = gson.toJson(accountData)
        // Example: profileid 7 gives account_pass_7. A null profileid falls back to the username,
        // and that entry does not update the last-logged-in id.
        val key = accountData.profileid?.let { "account_pass_$it" }
            ?: "account_pass_${accountData.username}"
        sharedPreferences.edit().apply {
            putString(key, json)
            accountData.profileid?.let { putInt("last_logged_in_profileid", it) }
            apply()
        }
    }

    /**
     * A direct key read with no scan; unlike the scanning methods, malformed JSON is not caught
     * here and the Gson exception reaches the caller.
     */
    override fun loginWithPin(pin: String): AccountData? {
        val json = sharedPreferences.getString("account_pin_$pin", null)
        return json?.let { gson.fromJson(it, AccountData::class.java) }
    }

    override fun loginWithPassword(password: String, targetProfileId: Int?): AccountData? {
        // The argument is compared as-is with the stored passwordHash field, so callers must pass
        // the same form that was saved.
        val effectiveProfileId = targetProfileId ?: getLastLoggedInProfileId()
        // 1. Si conocemos el profileId efectivo, intentar primero con la cuenta de ese ID.
        if (effectiveProfileId != -1) {
            // getAccountByProfileId returns the first entry for that profile. If its value does
            // not match, the search goes on to the full scan rather than returning null.
            val account = getAccountByProfileId(effectiveProfileId)
            if (account != null && account.passwordHash == password) {
                return account
            }
        }

        // 2. Fallback: Buscar en todas las cuentas
        val vals = accountKeys()
        // The scan can return an account of any profile, not only the target. Keys come from
        // getAll(), whose order is not defined, so when two entries share a value it is not fixed
        // which one wins.
        for (key in vals) {
            val json = sharedPreferences.getString(key, null) ?: continue
            try {
                val account = gson.fromJson(json, AccountData::class.java)
                if (account.passwordHash == password) {
                    return account
                }
            } catch (e: Exception) {
                // Ignorar cuentas corruptas
            }
        }
        return null
    }

    override fun hasAnyAccount(): Boolean {
        // The biometric slot is not counted, so a device holding only a biometric entry reports
        // false.
        return sharedPreferences.all.keys.any { it.startsWith("account_pin_") || it.startsWith("account_pass_") }
    }

    override fun clearAllAccounts() {
        // Clears every key in the file, not only accounts: the fail count, timeouts, flags and
        // last-logged-in id are all removed.
        sharedPreferences.edit().clear().apply()
    }

    override fun deleteAccountByKey(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    /**
     * One profile can appear under several of these keys at once (PIN, password and biometric),
     * which is why the update methods below rewrite every match.
     */
    private fun accountKeys(): List<String> =
        sharedPreferences.all.keys.filter {
            it.startsWith("account_pin_") || it.startsWith("account_pass_") || it == "account_biometric"
        }

    override fun saveBiometricAccount(accountData: AccountData) {
        val json = gson.toJson(accountData)
        sharedPreferences.edit().apply {
            putString("account_biometric", json)
            accountData.profileid?.let { putInt("last_logged_in_profileid", it) }
            apply()
        }
    }

    override fun loginWithBiometric(): AccountData? {
        // A single slot; each saveBiometricAccount replaces it.
        val json = sharedPreferences.getString("account_biometric", null)
        return json?.let { gson.fromJson(it, AccountData::class.java) }
    }

    override fun hasBiometricAccount(): Boolean {
        return sharedPreferences.contains("account_biometric")
    }

    override fun getFailCount(): Int {
        return sharedPreferences.getInt("auth_fail_count", 0)
    }

    override fun incrementFailCount(): Int {
        // apply() updates the in-memory map at once, so the next read sees the new count. Example:
        // stored 2 becomes 3, and 3 is returned.
        val current = getFailCount()
        val next = current + 1
        sharedPreferences.edit().putInt("auth_fail_count", next).apply()
        return next
    }

    override fun resetFailCount() {
        sharedPreferences.edit().putInt("auth_fail_count", 0).apply()
    }

    override fun getAccountCount(): Int {
        val vals = sharedPreferences.all
        // Counts PIN entries only, so password-only and biometric accounts are left out, unlike
        // hasAnyAccount.
        return vals.keys.count { it.startsWith("account_pin_") }
    }

    override fun getStoredPinLengths(): Set<Int> {
        // Lengths are taken from the key suffix. Example: account_pin_1234 and account_pin_123456
        // give {4, 6}.
        return sharedPreferences.all.keys
            .filter { it.startsWith("account_pin_") }
            .map { it.removePrefix("account_pin_").length }
            .toSet()
    }

    override fun updateStoredUsername(profileId: Int, newUsername: String) {
        // One editor collects all rewrites and applies them together, and only if some entry
        // changed. There is no try/catch here, so a malformed entry throws and nothing is applied.
        val editor = sharedPreferences.edit()
        var changed = false
        accountKeys().forEach { key ->
            val json = sharedPreferences.getString(key, null) ?: return@forEach
            val account = gson.fromJson(json, AccountData::class.java)
            if (account.profileid == profileId && account.username != newUsername) {
                editor.putString(key, gson.toJson(account.copy(username = newUsername)))
                changed = true
            }
        }
        if (changed) editor.apply()
    }

    override fun updateStoredPasswordAndToken(profileId: Int, newPasswordHash: String, newTokenuuid: String) {
        val editor = sharedPreferences.edit()
        var changed = false
        accountKeys().forEach { key ->
            val json = sharedPreferences.getString(key, null) ?: return@forEach
            val account = gson.fromJson(json, AccountData::class.java)
            // There is no check that the value is new, so any matching entry is rewritten and
            // counts as a change.
            if (account.profileid == profileId) {
                editor.putString(key, gson.toJson(account.copy(passwordHash = newPasswordHash, tokenuuid = newTokenuuid)))
                changed = true
            }
        }
        if (changed) editor.apply()
    }

    /**
     * Passing null removes the panic value from every entry of the profile.
     */
    override fun updateStoredPanicPassword(profileId: Int, panicPasswordHash: String?) {
        val editor = sharedPreferences.edit()
        var changed = false
        accountKeys().forEach { key ->
            val json = sharedPreferences.getString(key, null) ?: return@forEach
            try {
                val account = gson.fromJson(json, AccountData::class.java)
                if (account.profileid == profileId) {
                    editor.putString(key, gson.toJson(account.copy(panicPasswordHash = panicPasswordHash)))
                    changed = true
                }
            } catch (e: Exception) { /* Ignorar cuentas corruptas */ }
        }
        if (changed) editor.apply()
    }

    override fun isPasswordUsedAnywhere(password: String): Boolean {
        accountKeys().forEach { key ->
            val json = sharedPreferences.getString(key, null) ?: return@forEach
            try {
                val account = gson.fromJson(json, AccountData::class.java)
                // Matches either field across all profiles, so a panic value blocks reuse as well
                // as a normal password.
                if (account.passwordHash == password || account.panicPasswordHash == password) {
                    return true
                }
            } catch (e: Exception) { /* Ignorar cuentas corruptas */ }
        }
        return false
    }

    override fun getAccountByPanicPassword(password: String): AccountData? {
        accountKeys().forEach { key ->
            val json = sharedPreferences.getString(key, null) ?: return@forEach
            try {
                val account = gson.fromJson(json, AccountData::class.java)
                // Returns the first matching entry in key order; malformed entries are skipped.
                if (account.panicPasswordHash == password) {
                    return account
                }
            } catch (e: Exception) { /* Ignorar cuentas corruptas */ }
        }
        return null
    }

    /**
     * -1 is the sentinel meaning no profile has been recorded, and the per-profile methods below
     * test for it.
     */
    override fun getLastLoggedInProfileId(): Int = sharedPreferences.getInt("last_logged_in_profileid", -1)

    override fun setLastLoggedInProfileId(profileId: Int) {
        sharedPreferences.edit().putInt("last_logged_in_profileid", profileId).apply()
    }

    override fun getInactivityTimeout(profileId: Int?): Int {
        val effectiveProfileId = profileId ?: getLastLoggedInProfileId()
        // A per-profile value is used only if its key exists. Example: profile 5 with
        // inactivity_timeout_minutes_5 = 10 gives 10; without that key it gives the global value,
        // default 0.
        if (effectiveProfileId != -1) {
            val key = "inactivity_timeout_minutes_$effectiveProfileId"
            if (sharedPreferences.contains(key)) {
                return sharedPreferences.getInt(key, 0)
            }
        }
        return sharedPreferences.getInt("inactivity_timeout_minutes", 0)
    }

    override fun setInactivityTimeout(minutes: Int, profileId: Int?) {
        val effectiveProfileId = profileId ?: getLastLoggedInProfileId()
        if (effectiveProfileId != -1) {
            sharedPreferences.edit().putInt("inactivity_timeout_minutes_$effectiveProfileId", minutes).apply()
        }
        // The global key is always written too, so it holds the last value set for any profile and
        // is what profiles without their own key read.
        sharedPreferences.edit().putInt("inactivity_timeout_minutes", minutes).apply()
    }

    override fun isNeverAskAgainEnabled(profileId: Int?): Boolean {
        val effectiveProfileId = profileId ?: getLastLoggedInProfileId()
        // There is no global fallback: without a profile the result is false.
        return if (effectiveProfileId != -1) {
            sharedPreferences.getBoolean("never_ask_again_enabled_$effectiveProfileId", false)
        } else false
    }

    override fun setNeverAskAgainEnabled(enabled: Boolean, profileId: Int?) {
        val effectiveProfileId = profileId ?: getLastLoggedInProfileId()
        if (effectiveProfileId != -1) {
            sharedPreferences.edit().putBoolean("never_ask_again_enabled_$effectiveProfileId", enabled).apply()
        }
    }

    override fun isPinUnlockEnabled(profileId: Int?): Boolean {
        val currentProfileId = getLastLoggedInProfileId()
        val effectiveProfileId = profileId ?: currentProfileId
        // With no profile the global key is used. An unset key defaults to true, so PIN unlock
        // counts as enabled until it is turned off.
        val key = if (effectiveProfileId != -1) "pin_unlock_enabled_$effectiveProfileId" else "pin_unlock_enabled_global"
        return sharedPreferences.getBoolean(key, true)
    }

    override fun setPinUnlockEnabled(enabled: Boolean, profileId: Int?) {
        val currentProfileId = getLastLoggedInProfileId()
        val effectiveProfileId = profileId ?: currentProfileId
        val key = if (effectiveProfileId != -1) "pin_unlock_enabled_$effectiveProfileId" else "pin_unlock_enabled_global"
        sharedPreferences.edit().putBoolean(key, enabled).apply()
    }

    override fun isWipeOthersEnabled(profileId: Int?): Boolean {
        val currentProfileId = getLastLoggedInProfileId()
        val effectiveProfileId = profileId ?: currentProfileId
        // Same key scheme as PIN unlock, but an unset key defaults to false.
        val key = if (effectiveProfileId != -1) "wipe_others_enabled_$effectiveProfileId" else "wipe_others_enabled_global"
        return sharedPreferences.getBoolean(key, false)
    }

    override fun setWipeOthersEnabled(enabled: Boolean, profileId: Int?) {
        val currentProfileId = getLastLoggedInProfileId()
        val effectiveProfileId = profileId ?: currentProfileId
        val key = if (effectiveProfileId != -1) "wipe_others_enabled_$effectiveProfileId" else "wipe_others_enabled_global"
        sharedPreferences.edit().putBoolean(key, enabled).apply()
    }

    fun isNewUser(profileId: Int?): Boolean {
        val effectiveProfileId = profileId ?: getLastLoggedInProfileId()
        // With no profile, reads give false and setNewUser writes nothing.
        if (effectiveProfileId == -1) return false
        return sharedPreferences.getBoolean("new_user_$effectiveProfileId", false)
    }

    fun setNewUser(isNew: Boolean, profileId: Int?) {
        val effectiveProfileId = profileId ?: getLastLoggedInProfileId()
        if (effectiveProfileId != -1) {
            sharedPreferences.edit().putBoolean("new_user_$effectiveProfileId", isNew).apply()
        }
    }

    override fun getAccountByProfileId(profileId: Int): AccountData? {
        accountKeys().forEach { key ->
            val json = sharedPreferences.getString(key, null) ?: return@forEach
            try {
                val account = gson.fromJson(json, AccountData::class.java)
                // The first entry in key order for the profile wins, whether it is a PIN, password
                // or biometric entry.
                if (account.profileid == profileId) return account
            } catch (e: Exception) { /* Ignorar cuentas corruptas */ }
        }
        return null
    }

    override fun getAllAccounts(): List<AccountData> =
        accountKeys().mapNotNull { key ->
            try {
                sharedPreferences.getString(key, null)?.let { gson.fromJson(it, AccountData::class.java) }
            } catch (e: Exception) { null }
        }

    override fun getPinForProfile(profileId: Int): String? {
        // Only PIN entries are searched, and the PIN is read back from the key. Example:
        // account_pin_1234 belonging to the profile gives "1234".
        sharedPreferences.all.keys.filter { it.startsWith("account_pin_") }.forEach { key ->
            val json = sharedPreferences.getString(key, null) ?: return@forEach
            try {
                val account = gson.fromJson(json, AccountData::class.java)
                if (account.profileid == profileId) return key.removePrefix("account_pin_")
            } catch (e: Exception) { /* Ignorar cuentas corruptas */ }
        }
        return null
    }
}
