package com.calvenix.app.ui.main

import com.calvenix.crypto.MessageCrypto

/**
 * Encrypts file bytes with the given master key via [MessageCrypto.encryptFile].
 */
internal fun chatScreenEncryptedBytes(fileBytes: ByteArray, masterKey: String): ByteArray {
    // No checks here; empty bytes or key go straight to MessageCrypto.
    return MessageCrypto.encryptFile(fileBytes, masterKey)
}
