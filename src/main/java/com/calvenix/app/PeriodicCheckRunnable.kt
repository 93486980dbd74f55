/*
 * When run, launches a coroutine on the main dispatcher that logs and calls
 * SessionManager.checkAllTokens; PeriodicCheckTask posts it on each timer tick.
 */
package com.calvenix.app

import android.content.Context

import com.calvenix.network.CalvenixLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PeriodicCheckRunnable(private val context: Context) : Runnable {
    override fun run() {
        CoroutineScope(Dispatchers.Main).launch {
            CalvenixLogger.d("CalvenixSessionManager", "Periodic checkAllTokens initiated")
            SessionManager.checkAllTokens(context)
        }
    }
}
