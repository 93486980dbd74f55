/*
 * Compose effect cleanup that frees the shared media player when the effect leaves.
 */
package com.calvenix.app.ui.main

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SoundPlayerDisposable(private val player: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        player.value?.release()
        // Clearing the state keeps later code from reusing the released player.
        player.value = null
    }
}
