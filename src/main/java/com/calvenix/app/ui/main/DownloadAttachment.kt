/*
 * Fetches an encrypted attachment, decrypts it with the master key, writes the plaintext into the
 * app cache and hands it to a viewer app through a FileProvider content URI. A download failure
 * shows a localized toast, and a thrown exception shows a generic localized message followed by
 * the exception text. The downloading flag is reset after both outcomes so the UI can offer the
 * action again.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import java.io.File

internal suspend fun downloadAttachment(
    apiClient: CalvenixApiClient,
    token: String,
    message: ChatMessage,
    context: Context,
    masterKey: String,
    isDownloading: MutableState<Boolean>
) {
    try {
        val result = apiClient.downloadEncryptedFile(token, message.attachmentUrl)
        result.onSuccess { encryptedBytes ->
            val decryptedBytes = MessageCrypto.decryptFile(encryptedBytes, masterKey)
            // An empty decryption result is skipped quietly: no viewer opens and no toast appears.
            if (decryptedBytes.isNotEmpty()) {
                // Keep only the last path segment so a remote name cannot escape the cache directory
                val fileName = File(message.attachmentName ?: "file").name
                val cacheFile = File(context.cacheDir, fileName)
                cacheFile.writeBytes(decryptedBytes)
                
                val uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    cacheFile
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, message.attachmentMime ?: "*/*")
                    // Without this read grant the receiving app could not open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(intent)
            }
        }.onFailure {
            Toast.makeText(context, CalvenixLocaleManager.getZString(context, "CHAT_ERR_DOWNLOAD", "Download failed"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "${CalvenixLocaleManager.getZString(context, "CHAT_ERR_GENERIC", "Error")}: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    isDownloading.value = false
}
