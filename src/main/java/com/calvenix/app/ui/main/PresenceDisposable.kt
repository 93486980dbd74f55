/*
 * Cleanup for a Compose disposable effect. On dispose it launches leavePresence with the stored
 * token on the IO dispatcher in GlobalScope, so dispose returns at once and the call outlives the
 * composition.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.DisposableEffectResult

import com.calvenix.network.CalvenixApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PresenceDisposable(
    private val apiClient: CalvenixApiClient,
    private val token: String
) : DisposableEffectResult {
    override fun dispose() {
        GlobalScope.launch(Dispatchers.IO) {
            apiClient.leavePresence(token)
        }
    }
}
