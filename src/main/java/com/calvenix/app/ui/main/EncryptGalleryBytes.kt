package com.calvenix.app.ui.main

import android.util.Log

import com.calvenix.crypto.MessageCrypto

/**
 * Encrypts gallery upload bytes with the master key.
 * On failure the error is logged and an empty array is returned.
 */
internal suspend fun encryptGalleryBytes(fileBytes: ByteArray, masterKey: String): ByteArray {
    return try {
        MessageCrypto.encryptFile(fileBytes, masterKey)
    } catch (e: Exception) {
        Log.e("CALVENIX_GALLERY", "encryptFile exception: ${e.message}", e)
        // An empty result marks failure, so callers test its size instead of catching exceptions.
        ByteArray(0)
    }
}
