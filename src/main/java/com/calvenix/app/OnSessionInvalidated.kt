package com.calvenix.app

import android.content.Context

import com.calvenix.network.CalvenixLogger

/** Re-checks all tokens after the MQTT session was invalidated. */
internal suspend fun onSessionInvalidated(context: Context) {
    CalvenixLogger.d("CalvenixSessionManager", "MQTT session invalidation triggered checkAllTokens")
    // Suspends until the full check finishes, so callers wait for it.
    SessionManager.checkAllTokens(context)
}
