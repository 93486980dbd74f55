/*
 * Polls the player every 100 ms while playback is flagged active and publishes the position
 * divided by the duration as a progress fraction.
 */
package com.calvenix.app.ui.main

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun trackVoiceProgress(
    mediaPlayer: MediaPlayer,
    isPlaying: MutableState<Boolean>,
    voiceDuration: MutableIntState,
    voiceProgress: MutableFloatState
) {
    while (isPlaying.value) {
        try {
            // For example, 1500 ms into a 6000 ms clip gives 0.25.
            val pos = mediaPlayer.currentPosition.toFloat() / voiceDuration.intValue.toFloat()
            voiceProgress.floatValue = pos
        } catch (_: Exception) {}
        delay(100)
    }
}
