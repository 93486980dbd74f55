/*
 * Records a voice message in the room: the audio bytes are encrypted with the master key, the
 * ciphertext is uploaded, and then an encrypted JSON payload with the returned URL is sent as an
 * "audio" message. Each step runs only if the one before it succeeded. Any failure shows a
 * localized Toast and ends the call. On success, a matching ChatMessage is added to the shared
 * messages list. The finally block always clears isSending and deletes the recording, whatever the
 * outcome.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal suspend fun sendVoiceMessage(
    file: File,
    masterKey: String,
    context: Context,
    apiClient: CalvenixApiClient,
    authToken: String,
    isSending: MutableState<Boolean>,
    duration: Int,
    roomId: String,
    messages: SnapshotStateList<ChatMessage>
) {
    // The finally block also runs on the early return after a failed encryption, so the flag is
    // cleared and the file is deleted on that path as well.
    try {
        isSending.value = true
        val audioBytes = file.readBytes()
        
        // With an empty key nothing is uploaded; the empty result is refused below.
        val encryptedAudio = if (masterKey.isNotEmpty()) {
            MessageCrypto.encryptFile(audioBytes, masterKey)
        } else {
            ByteArray(0)
        }

        // Also triggers whenever no key is set, so no plaintext audio leaves the device.
        if (encryptedAudio.isEmpty()) {
            Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"), Toast.LENGTH_SHORT).show()
            return
        }

        CalvenixLogger.i("VoiceMsg", "uploading ${encryptedAudio.size}B (enc of ${audioBytes.size}B)...")
        // Only ciphertext goes to the server; file.name travels in the clear as the upload name.
        val uploadResult = apiClient.uploadEncryptedFile(authToken, encryptedAudio, file.name)
        if (uploadResult.isSuccess) {
            val url = uploadResult.getOrThrow()
            CalvenixLogger.i("VoiceMsg", "upload OK -> ${url}; sending message type=audio")
            // duration is divided by 1000 with integer division, so it is treated as milliseconds
            // and truncated. For example, 4500 gives "4s" and anything under 1000 gives "0s".
            val durationStr = "\uD83C\uDFA4 Voice (${duration / 1000}s)"
            // Short keys: t is the display text, and att holds the URL, name, MIME type and
            // plaintext size. The size is the unencrypted audio length, not the uploaded length.
            val payloadJson = JSONObject().apply {
                put("t", durationStr)
                put("att", JSONObject().apply {
                    put("u", url)
                    put("n", file.name)
                    put("m", "audio/mp4")
                    put("s", audioBytes.size) // Store original size
                })
            }
            // The whole payload, URL included, is encrypted before sending. A null result falls
            // through to the encryption-failure Toast further down.
            val cipher = MessageCrypto.encrypt(payloadJson.toString(), masterKey)
            if (cipher != null) {
                val sendResult = apiClient.sendMessage(authToken, roomId, cipher, "audio")
                if (sendResult.isSuccess) {
                    val result = sendResult.getOrThrow()
                    CalvenixLogger.i("VoiceMsg", "sendMessage -> success=${result.success} id=${result.message?.id}")
                    // If the server reports failure or returns no message, the call ends without
                    // adding anything and without a Toast.
                    if (result.success && result.message != null) {
                        // Local wall-clock time in 24-hour form, for example "14:05".
                        val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                        // The local entry reuses the same text, URL and size that went into the
                        // payload, so the sender sees the message without fetching it back.
                        messages.add(ChatMessage(
                            id = result.message!!.id,
                            text = durationStr,
                            isMine = true,
                            time = now,
                            messageType = "audio",
                            attachmentUrl = url,
                            attachmentName = file.name,
                            attachmentMime = "audio/mp4",
                            attachmentSize = audioBytes.size
                        ))
                    }
                } else {
                    val sendEx = sendResult.exceptionOrNull()
                    CalvenixLogger.e("VoiceMsg", "SEND FAILED: ${sendEx?.message}")
                    Toast.makeText(context, "${CalvenixLocaleManager.getZString(context, "CHAT_ERR_GENERIC", "Error")}: ${sendEx?.message}", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_ENCRYPT", "Encryption failed"), Toast.LENGTH_SHORT).show()
            }
        } else {
            val ex = uploadResult.exceptionOrNull()
            // A Toast appears only when the failed result carries an exception.
            if (ex != null) {
                CalvenixLogger.e("VoiceMsg", "UPLOAD FAILED: ${ex.message}")
                Toast.makeText(context, "${CalvenixLocaleManager.getZString(context, "CHAT_ERR_UPLOAD", "Upload failed")}: ${ex.message}", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        CalvenixLogger.e("VoiceMsg", "send EXCEPTION: ${e.message}", e)
        Toast.makeText(context, "${CalvenixLocaleManager.getZString(context, "CHAT_ERR_GENERIC", "Error")}: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        isSending.value = false
        // Errors from deleting the file are swallowed so they cannot replace the outcome already
        // reported.
        try { file.delete() } catch (e: Exception) {}
    }
}
