package com.calvenix.app.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide slot for the foreground in-app banner. The composable
 * layer reads `current` to render it; `dismiss` clears it.
 */
object InAppBanner {
    data class Data(
        val title: String,
        val body: String,
        val room: String,
        val profileId: Int,
    )

    /**
     * Compose state, so readers recompose on change. The private setter routes every change
     * through show or dismiss.
     */
    var current: Data? by mutableStateOf(null)
        private set

    /**
     * Only one banner is held, and any banner already showing is replaced.
     */
    fun show(title: String, body: String, room: String, profileId: Int) {
        current = Data(title, body, room, profileId)
    }

    fun dismiss() {
        current = null
    }
}
