package com.calvenix.app.ui.main

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun uploadGalleryPhoto(
    context: Context, uri: Uri, client: CalvenixApiClient, token: String,
    scope: CoroutineScope, contactPhoto: MutableState<String?>,
    displayName: MutableState<String>, masterKey: String, contactId: Int, toUsername: String,
) {
    // Decoding runs on the IO dispatcher. A null result ends the call without uploading or
    // changing any state.
    val jpegBytes = withContext(Dispatchers.IO) { decodeImageToJpeg(context, uri) } ?: return
    uploadAndApplyPhoto(client, token, scope, contactPhoto, displayName, masterKey, contactId, toUsername, jpegBytes)
}

/** The image at uri as a JPEG of at most 512 pixels a side, or null when it can't be read. */
internal fun decodeImageToJpeg(context: Context, uri: Uri): ByteArray? {
    val bmp = decodeSampled(context, uri, 512) ?: return null
    val out = java.io.ByteArrayOutputStream()
    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)
    return out.toByteArray()
}

/**
 * Uploads the photo encrypted with the contact's master key and stores its URL in the contact's
 * zkcd1: data (master key, name, photo, username), sealed with the account's crypto phrase. The
 * shown photo changes only once the server has both.
 */
internal fun uploadAndApplyPhoto(
    client: CalvenixApiClient, token: String, scope: CoroutineScope, contactPhoto: MutableState<String?>,
    displayName: MutableState<String>, masterKey: String, contactId: Int, toUsername: String, jpegBytes: ByteArray,
) {
    scope.launch {
        val phrase = com.calvenix.app.SessionManager.activeAccount?.cryptoPhrase ?: return@launch
        val encrypted = withContext(Dispatchers.Default) { MessageCrypto.encryptFile(jpegBytes, masterKey) }
        if (encrypted.isEmpty()) return@launch
        val url = client.uploadEncryptedFile(token, encrypted, "contact_$contactId.jpg").getOrNull() ?: return@launch
        val blob = MessageCrypto.encryptContactData(masterKey, displayName.value, url, toUsername, phrase)
        if (blob.isNotEmpty() && client.updateContactEncryptedData(token, contactId, blob).isSuccess) {
            contactPhoto.value = url
        }
    }
}
