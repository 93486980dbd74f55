/*
 * Releases the wrapped MediaPlayer when a Compose DisposableEffect is disposed, swallowing any
 * exception from release.
 */
package com.calvenix.app.ui.main

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class MediaPlayerReleaser(private val mediaPlayer: MediaPlayer) : DisposableEffectResult {
    override fun dispose() {
        try {
            mediaPlayer.release()
        } catch (_: Exception) {}
    }
}
