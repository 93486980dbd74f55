/*
 * Downloads an encrypted voice attachment, decrypts it when a master key is present, writes it to
 * a cache file and plays it through the shared MediaPlayer. As it plays, it publishes the
 * duration, the playing flag and the fractional progress into Compose state supplied by the
 * caller. The progress loop keeps the coroutine alive until the completion listener, or the
 * caller, sets isPlaying to false. Any failure is printed and swallowed, so on error the state
 * simply stays unchanged.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import java.io.File

internal class VoiceMessageDownloadTask(
    private val apiClient: CalvenixApiClient?,
    private val token: String?,
    private val attachmentUrl: String?,
    private val masterKey: String,
    private val context: Context,
    private val mediaPlayer: MediaPlayer,
    private val duration: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val progress: MutableFloatState
) {
    suspend fun run() {
        try {
            // A missing client, token or URL ends the task quietly before any download.
            val client = apiClient ?: return
            val authToken = token ?: return
            val url = attachmentUrl ?: return
            client.downloadEncryptedFile(authToken, url).onSuccess { encryptedBytes ->
                val audioBytes = if (masterKey.isNotEmpty()) {
                    // Decrypt the voice message with the master key
                    MessageCrypto.decryptFile(encryptedBytes, masterKey)
                } else {
                    // No master key: play raw audio
                    encryptedBytes
                }

                // Write audio to temp file for playback
                val tempFile = File(context.cacheDir, "voice_play_${System.currentTimeMillis()}.m4a")
                try {
                    tempFile.writeBytes(audioBytes)

                    // reset returns the shared player to idle so a new source can be set after an
                    // earlier clip; prepare is synchronous, so duration is valid afterwards.
                    mediaPlayer.reset()
                    mediaPlayer.setDataSource(tempFile.absolutePath)
                    mediaPlayer.prepare()
                } catch (e: Exception) {
                    // A clip that cannot be played leaves no file behind.
                    tempFile.delete()
                    // Rethrown so the outer catch logs it and no playback state is set.
                    throw e
                }
                this.duration.intValue = mediaPlayer.duration
                mediaPlayer.start()
                this.isPlaying.value = true

                mediaPlayer.setOnCompletionListener {
                    this.isPlaying.value = false
                    this.progress.floatValue = 0f
                    // Kept while the clip can be paused and resumed; removed once it has played.
                    tempFile.delete()
                }

                // Track progress while playing
                while (this.isPlaying.value) {
                    try {
                        // Both values are in milliseconds, so 2500 of 10000 gives 0.25.
                        this.progress.floatValue =
                            mediaPlayer.currentPosition / this.duration.intValue.toFloat()
                    } catch (_: Exception) {}
                    // Polls ten times a second; the delay lets the loop suspend so the listener's
                    // change to isPlaying can end it.
                    kotlinx.coroutines.delay(100)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
