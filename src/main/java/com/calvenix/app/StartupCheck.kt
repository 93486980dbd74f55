/*
 * Logs the milliseconds elapsed since t0, then runs SessionManager's full token check.
 */
package com.calvenix.app

import android.content.Context

import com.calvenix.network.CalvenixLogger

internal suspend fun startupCheck(t0: Long, context: Context) {
    CalvenixLogger.d("CalvenixSessionManager", "[STARTUP T+${System.currentTimeMillis() - t0}ms] checkAllTokens launching")
    SessionManager.checkAllTokens(context)
}
