package com.calvenix.app

import android.content.Context
import com.calvenix.network.CalvenixLogger
import kotlinx.coroutines.delay

/**
 * Background retry loop — runs while the device is offline.
 * Re-checks the tokens every 8 seconds until the offline flag clears.
 */
suspend fun offlineAutoRetry(context: Context) {
    try {
        while (SessionManager.isOffline.value) {
            delay(8_000)
            // Skips the token check if the offline flag cleared during the wait.
            if (!SessionManager.isOffline.value) break
            CalvenixLogger.d("CalvenixSessionManager", "Offline auto-retry tick → re-verifying")
            SessionManager.checkAllTokens(context)
            if (!SessionManager.isOffline.value) break
        }
    } catch (e: Exception) {
        // Cancellation or any failure ends the loop quietly
    } finally {
        // Cleared on every exit, cancellation included, so the running flag never stays set after
        // the loop ends.
        SessionManager.offlineRetryRunning = false
    }
}
