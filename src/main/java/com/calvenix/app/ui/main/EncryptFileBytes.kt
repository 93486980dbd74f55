package com.calvenix.app.ui.main

import com.calvenix.crypto.MessageCrypto

/** Encrypts file bytes with the master key. */
internal suspend fun encryptFileBytes(fileBytes: ByteArray, masterKey: String): ByteArray =
    MessageCrypto.encryptFile(fileBytes, masterKey)
