/*
 * Each timer tick posts a PeriodicCheckRunnable to SessionManager's main handler, leaving the
 * timer thread.
 */
package com.calvenix.app

import android.content.Context

import java.util.TimerTask

internal class PeriodicCheckTask(private val context: Context) : TimerTask() {
    override fun run() {
        SessionManager.mainHandler.post(PeriodicCheckRunnable(context))
    }
}
