/*
 * Checks MessageCrypto's text, key and file round trips. Text is encrypted into a body with a
 * fixed prefix, and encrypting the same text twice gives two different bodies. A body opened with
 * another key, or with its end altered, does not give back the text, and text without the prefix
 * passes through decryption unchanged. The master key is wrapped with a hash of a phrase and
 * unwrapped with the same hash, and file bytes come back intact under `key`.
 */
package com.calvenix.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageCryptoTest {

    private val key = MessageCrypto.generateMasterKey()

    @Test
    fun messageSentEncryptedIsReadBackWithTheSharedKey() {
        val body = MessageCrypto.encrypt("Meet at 8 — ναι", key)!!
        assertTrue(body.startsWith("zke1:"))
        assertTrue(MessageCrypto.isEncrypted(body))
        assertEquals("Meet at 8 — ναι", MessageCrypto.decrypt(body, key))
        // Two encryptions of one text must differ, so equal bodies cannot reveal equal messages.
        assertNotEquals(body, MessageCrypto.encrypt("Meet at 8 — ναι", key))
    }

    @Test
    fun anotherKeyOrATamperedBodyDoesNotRevealTheText() {
        val body = MessageCrypto.encrypt("secret", key)!!
        val other = MessageCrypto.generateMasterKey()
        assertNotEquals("secret", MessageCrypto.decrypt(body, other))
        // Writing AAAA, or BBBB when the body already ends in AAAA, makes sure the last four
        // characters really change.
        val tampered = body.dropLast(4) + if (body.endsWith("AAAA")) "BBBB" else "AAAA"
        assertNotEquals("secret", MessageCrypto.decrypt(tampered, key))
        assertEquals("plain text", MessageCrypto.decrypt("plain text", key))
    }

    @Test
    fun masterKeyIsWrappedWithTheCryptoPhrase() {
        val fullHash = MessageCrypto.computeFullHash("alpha bravo charlie delta")
        val wrapped = MessageCrypto.encryptMasterKey(key, fullHash)
        assertEquals(key, MessageCrypto.decryptMasterKey(wrapped, fullHash))
        // Each byte is the index times 31, truncated to a byte: for example, index 9 gives 279,
        // stored as 23.
        val file = ByteArray(4096) { (it * 31).toByte() }
        assertArrayEquals(file, MessageCrypto.decryptFile(MessageCrypto.encryptFile(file, key), key))
    }
}
