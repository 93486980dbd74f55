/*
 * Retry entry point that simply re-runs SessionManager's full token check.
 */
package com.calvenix.app

import android.content.Context

internal suspend fun runRetryStartupCheck(context: Context) = SessionManager.checkAllTokens(context)
