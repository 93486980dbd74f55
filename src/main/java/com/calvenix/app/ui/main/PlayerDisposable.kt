/*
 * Releases the player and deletes its cache file when the owning effect leaves composition.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

internal class PlayerDisposable(
    private val exoPlayer: ExoPlayer?,
    private val cacheFile: File
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.release()
        // Any error from the delete is swallowed, so disposal still completes.
        try { cacheFile.delete() } catch (_: Exception) {}
    }
}
