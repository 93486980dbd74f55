/*
 * Decrypts enc with k, then decodes the plaintext into a bitmap, returning null if the plaintext
 * is empty.
 */
package com.calvenix.app.ui.main.securebox

import android.graphics.Bitmap

import com.calvenix.crypto.MessageCrypto

internal suspend fun galleryCellDecode(enc: ByteArray, k: String): Bitmap? {
    val plain = MessageCrypto.decryptFile(enc, k)
    return if (plain.isEmpty()) null else decodeThumb(plain)
}
