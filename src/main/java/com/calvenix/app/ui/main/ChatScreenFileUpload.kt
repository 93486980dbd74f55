/*
 * Sends one picked file as an encrypted chat attachment, from reading its bytes to replacing a
 * local placeholder with the server's message. run reads the content and blocks executable types.
 * With protectorClearDocs on, it may pause until the user dismisses a metadata reveal, then
 * transforms the bytes. Next it adds a negative-id placeholder to messages, encrypts and uploads
 * the bytes, sends an encrypted JSON descriptor to the room, and swaps in the returned message.
 * The companion helpers find the placeholder by its temporary id and rewrite its state, while
 * isSending and docReveal are state shared with the caller's UI.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.calvenix.app.protector.DocRevealRequest
import com.calvenix.app.protector.isExecutableAttachment
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Handles the file send pipeline: read bytes, executable gate, optional document
 * protector step, encrypt, upload, send the message, and update the placeholder message.
 */
internal class ChatScreenFileUpload(
    private val context: Context,
    private val uri: Uri,
    private val protectorClearDocs: Boolean,
    private val messages: androidx.compose.runtime.snapshots.SnapshotStateList<ChatMessage>,
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val isSending: androidx.compose.runtime.MutableState<Boolean>,
    private val docReveal: androidx.compose.runtime.MutableState<DocRevealRequest?>,
    private val masterKey: String,
    private val room: String
) {
    /**
     * isSending stays true for the whole call and is cleared in finally, so every early return
     * also resets it; placeholderId stays null until a placeholder exists, so finally only marks a
     * message that was actually added.
     */
    suspend fun run() {
        var placeholderId: Long? = null
        try {
            isSending.value = true
            // If the provider yields no stream, run returns before any message is added; only the
            // finally reset of isSending happens.
            val rawBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            var fileName = "file"
            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // getColumnIndex returns -1 when the provider has no display-name column,
                        // so fileName keeps its default "file".
                        val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (idx >= 0) fileName = cursor.getString(idx)
                    }
                }
            } catch (e: Exception) {
                // The display name is optional; keep the default on failure.
            }

            // Anti-executable gate
            if (isExecutableAttachment(fileName, mime)) { rejectAttachment(); return }

            // Protector Mode: show the document's metadata, if any, and wait for the user
            // to dismiss it before preparing the bytes to send.
            val fileBytes: ByteArray = if (protectorClearDocs &&
                com.calvenix.app.protector.ProtectorDocuments.supports(fileName, mime)
            ) {
                // A null result, or one whose hasInteresting is false, skips the reveal dialog
                // entirely.
                val meta = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    readDocMeta(context, rawBytes, fileName, mime)
                }
                if (meta != null && meta.hasInteresting) {
                    // The coroutine suspends on ack until the DocRevealRequest callback fires; the
                    // isCompleted check makes repeated callbacks harmless, and docReveal is
                    // cleared afterwards so the request is withdrawn from the UI.
                    val ack = kotlinx.coroutines.CompletableDeferred<Unit>()
                    docReveal.value = DocRevealRequest(meta, fileName) {
                        if (!ack.isCompleted) ack.complete(Unit)
                    }
                    ack.await()
                    docReveal.value = null
                }
                // stripFileBytes runs for every supported document, whether or not a reveal was
                // shown, and its result replaces the raw bytes for the upload, the reported size
                // and the preview.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    stripFileBytes(context, rawBytes, fileName, mime)
                }
            } else {
                rawBytes
            }

            // The temporary id is the negated clock in milliseconds, e.g. 1000 becomes -1000; it
            // is stored in placeholderId before the message is added.
            val tempId = -System.currentTimeMillis()
            placeholderId = tempId
            val ts = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            // Only image/ MIME types keep their bytes in the message. The placeholder starts in
            // ENCODING at progress 0.
            messages.add(ChatMessage(id = tempId, text = "", isMine = true, time = ts,
                attachmentName = fileName, attachmentMime = mime, attachmentSize = fileBytes.size,
                attachmentLocalBytes = if (mime.startsWith("image/")) fileBytes else null,
                uploadState = UploadState.ENCODING, uploadProgress = 0f))
            // Yielding lets the placeholder be shown before encryption runs on the Default
            // dispatcher.
            kotlinx.coroutines.yield()

            val encryptedPayload = withContext(Dispatchers.Default) { encryptFileBytes(fileBytes, masterKey) }
            // An empty encrypted payload marks the placeholder FAILED and returns without a toast.
            if (encryptedPayload.isEmpty()) { updatePlaceholder(messages, tempId, ::placeholderEmptyFailed); return }

            updatePlaceholder(messages, tempId, ::placeholderUploading)
            // Each reported progress fraction is written into the placeholder's uploadProgress.
            val uploadResult = apiClient.uploadEncryptedFile(token, encryptedPayload, fileName) { p -> setProgress(messages, tempId, p) }

            if (uploadResult.isSuccess) {
                val finalUrl = uploadResult.getOrThrow()
                updatePlaceholder(messages, tempId, ::placeholderSending)

                val payloadJson = JSONObject().apply {
                    put("t", "")
                    put("att", JSONObject().apply { put("u", finalUrl); put("n", fileName); put("m", mime); put("s", fileBytes.size) })
                }
                val securePayload = MessageCrypto.encrypt(payloadJson.toString(), masterKey)
                if (securePayload == null) { updatePlaceholder(messages, tempId, ::placeholderFailedEncrypt); Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"), Toast.LENGTH_SHORT).show(); return }

                // The type comes from the MIME prefix, e.g. "video/mp4" gives "video" and
                // "application/pdf" gives "file".
                val serverType = when { mime.startsWith("image/") -> "image"; mime.startsWith("video/") -> "video"; mime.startsWith("audio/") -> "audio"; else -> "file" }
                val sendResult = apiClient.sendMessage(token, room, securePayload, serverType)

                if (sendResult.isSuccess) {
                    val resp = sendResult.getOrThrow()
                    if (resp.success && resp.message != null) {
                        val msg = resp.message!!
                        // The replacement carries the server's id and DONE, so tempId no longer
                        // matches any message, and the FAILED updates that follow, including the
                        // one in finally, have no effect.
                        val idx0 = messages.indexOfFirst { it.id == tempId }
                        if (idx0 >= 0) {
                            val updTs = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                            messages[idx0] = ChatMessage(id = msg.id, text = "", isMine = true, time = updTs,
                                attachmentUrl = finalUrl, attachmentName = fileName, attachmentMime = mime, attachmentSize = fileBytes.size,
                                attachmentLocalBytes = if (mime.startsWith("image/")) fileBytes else null, uploadState = UploadState.DONE)
                        }
                    }
                }
                // Any placeholder not replaced above is marked FAILED.
                updatePlaceholder(messages, tempId, ::placeholderFailedSend)
            } else {
                updatePlaceholder(messages, tempId, ::placeholderFailedUpload)
                Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_UPLOAD", "Upload failed"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e
        } catch (e: Exception) { Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_GENERIC", "Error") + ": ${e.message}", Toast.LENGTH_SHORT).show()
        } finally { placeholderId?.let { updatePlaceholder(messages, it, ::placeholderFailedSend) }; isSending.value = false }
    }

    /**
     * This clears isSending immediately, and run's finally clears it again after the return.
     */
    private fun rejectAttachment() {
        isSending.value = false
        Toast.makeText(context,
            CalvenixLocaleManager.getZString(context, "CHAT_ERR_EXEC_BLOCKED",
                "This file type can't be sent for safety reasons."),
            Toast.LENGTH_LONG).show()
    }

    private companion object {
        /**
         * block is applied to the first message whose id is tempId; if none is left, nothing
         * changes, so late progress callbacks and final FAILED marks have no effect after
         * replacement.
         */
        fun updatePlaceholder(messages: androidx.compose.runtime.snapshots.SnapshotStateList<ChatMessage>, tempId: Long, block: (ChatMessage) -> ChatMessage) {
            val idx = messages.indexOfFirst { it.id == tempId }
            if (idx >= 0) messages[idx] = block(messages[idx])
        }
        fun setProgress(messages: androidx.compose.runtime.snapshots.SnapshotStateList<ChatMessage>, tempId: Long, p: Float) {
            updatePlaceholder(messages, tempId) { msg -> msg.copy(uploadProgress = p) }
        }
        fun placeholderEmptyFailed(m: ChatMessage) = m.copy(uploadState = UploadState.FAILED)
        fun placeholderUploading(m: ChatMessage) = m.copy(uploadState = UploadState.UPLOADING, uploadProgress = 0f)
        /**
         * Entering SENDING pins progress at 1f, since the upload has finished.
         */
        fun placeholderSending(m: ChatMessage) = m.copy(uploadState = UploadState.SENDING, uploadProgress = 1f)
        /**
         * The four FAILED helpers make the same change; only the step that calls them differs.
         */
        fun placeholderFailedEncrypt(m: ChatMessage) = m.copy(uploadState = UploadState.FAILED)
        fun placeholderFailedSend(m: ChatMessage) = m.copy(uploadState = UploadState.FAILED)
        fun placeholderFailedUpload(m: ChatMessage) = m.copy(uploadState = UploadState.FAILED)
    }
}
