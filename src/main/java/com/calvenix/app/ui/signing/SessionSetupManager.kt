package com.calvenix.app.ui.signing

import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.session.SessionSetupManager

/**
 * Crypto-phrase re-input check of the login flow.
 *
 *   - Gets the stored verify hash with [CalvenixApiClient.getVerifyHash] and compares it with
 *     [MessageCrypto.computeVerifyEncryptHash] of the phrase typed now.
 *   - Without a stored verify hash, compares the first 64 hex chars of
 *     [MessageCrypto.computeFullHash] with [serverHalfHash], when one is set.
 *   - On a match the phrase is stored in the pending account and the verification flags are
 *     cleared.
 */
suspend fun SessionSetupManager.verifyPhrase(account: AccountData, phrase: String, serverHalfHash: String?): Boolean {
    val serverVerifyHash = CalvenixApiClient()
        .getVerifyHash(account.username, MessageCrypto.decryptPassword(account.passwordHash, account.profileid ?: 0))
        .getOrElse { return false }

    if (!serverVerifyHash.isNullOrEmpty()) {
        if (MessageCrypto.computeVerifyEncryptHash(phrase) != serverVerifyHash) return false
    } else {
        // No verify hash — fall back to the 64-hex half-hash.
        val fullHash = MessageCrypto.computeFullHash(phrase)
        val computedHalf64 = if (fullHash.length >= 64) fullHash.substring(0, 64) else ""
        if (!serverHalfHash.isNullOrEmpty() && computedHalf64 != serverHalfHash) return false
    }

    // Phrase verified — store it and clear the pending verification state.
    pendingAccountData = account.copy(cryptoPhrase = phrase)
    needsCryptoPhraseVerification = false
    this.serverHalfHash = null
    return true
}
