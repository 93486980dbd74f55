/*
 * Sends one gallery image as an encrypted chat attachment and shows its progress in the chat list
 * as it goes. The function reads the bytes and a file name from the content URI, and may show a
 * location warning and strip metadata. It then adds a placeholder message, encrypts and uploads
 * the bytes, encrypts a JSON reference to the upload, and sends it to the room. The placeholder is
 * found again by its temporary id through updatePlaceholder, which moves it through ENCODING,
 * UPLOADING, SENDING and then DONE or FAILED. isSending stays true for the whole run and is reset
 * in finally.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.app.protector.PhotoRevealRequest
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ─── Gallery photo upload ───────────────────────────────────────────────────

internal suspend fun sendGalleryPhoto(
    context: Context,
    uri: Uri,
    protectorClearPhotos: Boolean,
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<ChatMessage>,
    masterKey: String,
    apiClient: CalvenixApiClient,
    token: String,
    isSending: MutableState<Boolean>,
    photoReveal: MutableState<PhotoRevealRequest?>,
    room: String,
) {
    // Set before the try so the finally block resets it on every exit, including the early
    // returns.
    isSending.value = true
    // Negative, clock-based id that every later step uses to find the placeholder in messages.
    val tempId = -System.currentTimeMillis()

    try {
        // ── 1. Read the raw image bytes + MIME type ────────────────────────
        val originalBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: run { Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_GENERIC", "Error") + ": Cannot read file", Toast.LENGTH_SHORT).show(); return }
        // When the resolver reports no type, the bytes are treated as JPEG.
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"

        // ── 2. Get original file name from URI ──────────────────────────────
        var originalFileName = "image_${System.currentTimeMillis()}.jpg"
        // Lookup failures are ignored, so the timestamped default name is kept.
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0) {
                        val name = cursor.getString(nameIdx)
                        // A null or blank display name keeps the default.
                        if (!name.isNullOrBlank()) originalFileName = name
                    }
                }
            }
        } catch (_: Exception) {}

        // Derive extension from MIME if file name lacks one
        if ('.' !in originalFileName) {
            // The more specific checks come first. For example, a name "photo" with "image/png"
            // becomes "photo.png", an unknown "image/x-foo" gets ".jpg", and a non-image type gets
            // no extension.
            val ext = when {
                mimeType.contains("jpeg") || mimeType.contains("jpg") -> ".jpg"
                mimeType.contains("png") -> ".png"
                mimeType.contains("gif") -> ".gif"
                mimeType.contains("webp") -> ".webp"
                mimeType.contains("heic") -> ".heic"
                mimeType.contains("heif") -> ".heif"
                mimeType.startsWith("image/") -> ".jpg"
                else -> ""
            }
            originalFileName += ext
        }

        // ── 2b. Metadata protector ──────────────────────────────────────────
        // Runs before the placeholder is shown so that, if a location is
        // found in the photo, the reveal dialog blocks the send until the
        // user has acknowledged it. The metadata is then stripped.
        val fileBytes: ByteArray = if (protectorClearPhotos && mimeType.startsWith("image/")) {
            // Reading the metadata runs off the main thread. A null result skips the reveal dialog
            // but still leads to stripping.
            val meta = withContext(Dispatchers.IO) { readPhotoMeta(originalBytes) }
            if (meta != null && meta.hasLocation) {
                val desc = withContext(Dispatchers.IO) { geocodePhoto(context, meta) }
                // The coroutine suspends on ack until the dialog's onClose completes it. The
                // isCompleted check makes repeated closes harmless.
                val ack = CompletableDeferred<Unit>()
                photoReveal.value = PhotoRevealRequest(
                    photoBytes = originalBytes,
                    meta = meta,
                    place = desc,
                    onClose = { if (!ack.isCompleted) ack.complete(Unit) },
                )
                ack.await()
                // Clears the request only after acknowledgement, which dismisses the dialog state.
                photoReveal.value = null
            }
            // Stripping happens for every image while the protector is on, whether or not a
            // location was found.
            withContext(Dispatchers.IO) { stripGalleryBytes(context, originalBytes, mimeType) }
        } else originalBytes

        // ── 3. Insert optimistic UI placeholder ─────────────────────────────
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val optimistic = ChatMessage(
            id           = tempId,
            text         = "",
            isMine       = true,
            time         = timeStr,
            attachmentName = originalFileName,
            attachmentMime = mimeType,
            attachmentSize = fileBytes.size,
            attachmentLocalBytes = fileBytes,   // show immediately without decryption
            uploadState  = UploadState.ENCODING,
            uploadProgress = 0f
        )
        // From here on, every failure path must mark this placeholder FAILED rather than remove
        // it.
        messages.add(optimistic)
        // Suspends briefly so other queued work on this dispatcher can run before encryption
        // starts.
        yield()

        // ── 4. Encrypt the image bytes with masterKey ───────────────────────
        val isMasterKeyHex = masterKey.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        Log.d("CALVENIX_GALLERY", "masterKey len=${masterKey.length}, isHex=$isMasterKeyHex")
        Log.d("CALVENIX_GALLERY", "fileBytes size=${fileBytes.size}, fileName=$originalFileName, mimeType=$mimeType")
        // Encryption runs on Dispatchers.Default because it is CPU-bound work over the whole
        // image.
        val encryptedBytes = withContext(kotlinx.coroutines.Dispatchers.Default) {
            encryptGalleryBytes(fileBytes, masterKey)
        }
        // An empty array is the failure signal from encryptGalleryBytes, not an exception.
        if (encryptedBytes.isEmpty()) {
            Log.e("CALVENIX_GALLERY", "encryptFile returned EMPTY - masterKey may be invalid")
            updatePlaceholder(messages, tempId) { it.copy(uploadState = UploadState.FAILED) }
            Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"), Toast.LENGTH_SHORT).show()
            return
        }

        // ── 5. Upload encrypted blob ────────────────────────────────────────
        updatePlaceholder(messages, tempId) { it.copy(uploadState = UploadState.UPLOADING, uploadProgress = 0f) }
        // Each progress callback rewrites the placeholder with the new fraction.
        val uploadResult = apiClient.uploadEncryptedFile(
            token,
            encryptedBytes,
            originalFileName
        ) { pct -> updatePlaceholder(messages, tempId) { it.copy(uploadProgress = pct) } }

        uploadResult.onFailure { err ->
            updatePlaceholder(messages, tempId) { it.copy(uploadState = UploadState.FAILED) }
            Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_UPLOAD", "Upload failed") + ": ${err.message}", Toast.LENGTH_SHORT).show()
            return
        }
        // This cannot throw here, because the failure branch above has already returned.
        val uploadedUrl = uploadResult.getOrThrow()

        // ── 6. Encrypt the JSON attachment metadata (Still uses masterKey) ──
        updatePlaceholder(messages, tempId) { it.copy(uploadState = UploadState.SENDING, uploadProgress = 1f) }
        // The message body has an empty text and an attachment object, for example
        // {"t":"","att":{"u":url,"n":"photo.png","m":"image/png","s":1234}}. The size is that of
        // the possibly stripped bytes.
        val attJson = JSONObject().apply {
            put("t", "")
            put("att", JSONObject().apply {
                put("u", uploadedUrl)
                put("n", originalFileName)
                put("m", mimeType)
                put("s", fileBytes.size)
            })
        }
        // A null result from encryption is treated like the empty-bytes case above.
        val encryptedContent = MessageCrypto.encrypt(attJson.toString(), masterKey)
            ?: run {
                updatePlaceholder(messages, tempId) { it.copy(uploadState = UploadState.FAILED) }
                Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"), Toast.LENGTH_SHORT).show()
                return
            }

        // ── 7. Send the attachment message ───────────────────────────────────
        val msgType = when {
            mimeType.startsWith("image/") -> "image"
            mimeType.startsWith("video/") -> "video"
            else                          -> "file"
        }
        val sendResult = apiClient.sendMessage(token, room, encryptedContent, msgType)

        // A transport success can still carry resp.success false or a null message, and both end
        // as FAILED.
        sendResult.onSuccess { resp ->
            if (resp.success) {
                val sentMessage = resp.message
                if (sentMessage != null) {
                    // Replace placeholder with confirmed DONE state.
                    // Keep localImageBytes so the image stays visible without a re-download.
                    val index = messages.indexOfFirst { it.id == tempId }
                    if (index >= 0) {
                        // The replacement carries the server id and keeps the local bytes, so the
                        // image shows without a download.
                        messages[index] = ChatMessage(
                            id              = sentMessage.id,
                            text            = "",
                            isMine          = true,
                            time            = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                            attachmentUrl   = uploadedUrl,
                            attachmentName  = originalFileName,
                            attachmentMime  = mimeType,
                            attachmentSize  = fileBytes.size,
                            attachmentLocalBytes = fileBytes,  // reuse local copy, no re-download needed
                            uploadState     = UploadState.DONE
                        )
                    }
                }
            }
            // After a successful replacement, no item has tempId any more, so this is a no-op. It
            // marks FAILED only when the placeholder was not replaced.
            updatePlaceholder(messages, tempId) { it.copy(uploadState = UploadState.FAILED) }
        }
        sendResult.onFailure {
            updatePlaceholder(messages, tempId) { it.copy(uploadState = UploadState.FAILED) }
        }

    } catch (e: Exception) {
        // The placeholder is marked before cancellation is rethrown, so a cancelled send never
        // stays in a progress state.
        updatePlaceholder(messages, tempId) { it.copy(uploadState = UploadState.FAILED) }
        if (e is CancellationException) throw e
        Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_GENERIC", "Error") + ": ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after returns, exceptions and cancellation alike.
        isSending.value = false
    }
}

/**
 * Swaps in a transformed copy at the same index so observers of the snapshot list see the change.
 * Does nothing when no message has the id.
 */
private fun updatePlaceholder(
    messages: SnapshotStateList<ChatMessage>,
    placeholderId: Long,
    transform: (ChatMessage) -> ChatMessage
) {
    // Finds the message with matching id and applies transform
    val index = messages.indexOfFirst { it.id == placeholderId }
    if (index >= 0) {
        messages[index] = transform(messages[index])
    }
}
