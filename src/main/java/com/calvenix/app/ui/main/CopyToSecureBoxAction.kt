/*
 * Saves a chat message's attachment into a SecureBox vault when it is invoked as a no-argument
 * callback. It takes the source file id from the last path segment of the attachment URL and
 * builds a JSON metadata record. It encrypts that record with the vault hash through
 * MessageCrypto, then launches a coroutine that asks the API client to copy the server-side file
 * under that envelope. Every outcome (missing input, empty ciphertext, copy success or copy
 * failure) ends in a short toast with a localized text and a fallback.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.widget.Toast
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CopyToSecureBoxAction(
    private val msg: ChatMessage,
    private val secureBoxFullHash: String,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val masterKey: String,
    private val apiClient: CalvenixApiClient,
    private val token: String
) : () -> Unit {
    override fun invoke() {
        // A URL ending in "/files/abc123" yields "abc123". A null URL, or one ending in "/",
        // yields null.
        val sourceFileId = msg.attachmentUrl?.substringAfterLast("/")?.takeIf { it.isNotBlank() }
        CalvenixLogger.i("SecureBox", "copy→box tap: msgId=${msg.id} attUrl=${msg.attachmentUrl} " +
            "src=$sourceFileId mime=${msg.attachmentMime} hashEmpty=${secureBoxFullHash.isEmpty()}")
        // Both the source id and the vault hash are required. If either is missing, nothing is
        // encrypted or sent.
        if (sourceFileId == null || secureBoxFullHash.isEmpty()) {
            CalvenixLogger.i("SecureBox", "copy→box ABORT: missing sourceId or vault key")
            Toast
                .makeText(
                    context,
                    CalvenixLocaleManager.getZString(context, "SB_SAVE_FAIL", "Could not save"),
                    Toast.LENGTH_SHORT
                ).show()
            return
        }
        val mime =
            msg.attachmentMime ?: "application/octet-stream"
        val name = msg.attachmentName ?: "file"
        // "image/png" or "video/mp4" go to "gallery". Everything else goes to "files", including
        // the octet-stream fallback.
        val category =
            if (mime.startsWith("image/") || mime.startsWith("video/")) "gallery" else "files"
        CalvenixLogger.i("SecureBox", "copy→box: cat=$category name=$name size=${msg.attachmentSize ?: 0}")
        // The record uses template "media" and takes its title from the attachment name. Every
        // value in its fields object is a string: a size of 2048 becomes "2048", a missing sender
        // becomes "", and the master key sits under "k" inside the payload that gets encrypted.
        val metaJson =
            JSONObject()
                .apply {
                    put("tpl", "media")
                    put("title", name)
                    put(
                        "fields",
                        JSONObject().apply {
                            put("mime", mime)
                            put("size", (msg.attachmentSize ?: 0).toString())
                            put("from", msg.senderName ?: "")
                            put("k", masterKey)
                        }
                    )
                }.toString()
        // An empty result counts as an encryption failure. A non-empty blob is the envelope that
        // is sent to the server.
        val blob = MessageCrypto.encryptVaultBlob(metaJson, secureBoxFullHash)
        if (blob.isEmpty()) {
            CalvenixLogger.i("SecureBox", "copy→box ENCRYPT FAILED (empty blob)")
            Toast
                .makeText(
                    context,
                    CalvenixLocaleManager.getZString(context, "SB_SAVE_FAIL", "Could not save"),
                    Toast.LENGTH_SHORT
                ).show()
            return
        }
        CalvenixLogger.i("SecureBox", "copy→box uploading: blobLen=${blob.length}")
        // This toast is shown before the coroutine starts, so the user sees progress while the
        // copy runs asynchronously.
        Toast
            .makeText(
                context,
                CalvenixLocaleManager.getZString(context, "SB_SAVING", "Saving…"),
                Toast.LENGTH_SHORT
            ).show()
        coroutineScope.launch {
            // The file bytes are copied on the server from sourceFileId. Only the category, the
            // envelope and the plaintext size are sent, and a missing size is sent as 0.
            apiClient
                .copySecureBoxFile(
                    token = token,
                    sourceFileId = sourceFileId,
                    category = category,
                    encryptedEnvelope = blob,
                    plaintextSize = (msg.attachmentSize ?: 0).toLong()
                ).onSuccess {
                    CalvenixLogger.i("SecureBox", "copy→box SUCCESS id=${it.id} fileId=${it.fileId} cat=${it.category}")
                    Toast
                        .makeText(
                            context,
                            CalvenixLocaleManager.getZString(context, "SB_SAVED", "Saved to SecureBox"),
                            Toast.LENGTH_SHORT
                        ).show()
                }.onFailure { e ->
                    CalvenixLogger.e("SecureBox", "copy→box FAIL: ${e.message}", e)
                    Toast
                        .makeText(
                            context,
                            CalvenixLocaleManager.getZString(context, "SB_SAVE_FAIL", "Could not save"),
                            Toast.LENGTH_SHORT
                        ).show()
                }
        }
    }
}
