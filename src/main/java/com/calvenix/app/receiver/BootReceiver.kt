/*
 * When boot completes, this starts the foreground connection service, but only if a positive
 * profile_id is stored in the calvenix_connection preferences and CalvenixApplication.hasGms is
 * false.
 */
package com.calvenix.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.calvenix.app.CalvenixApplication
import com.calvenix.app.service.CalvenixConnectionService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = context.getSharedPreferences("calvenix_connection", Context.MODE_PRIVATE)
        // 0 is the default, so a missing profile also skips startup.
        if (prefs.getInt("profile_id", 0) <= 0) return
        if (!CalvenixApplication.hasGms) {
            val svc = Intent(context, CalvenixConnectionService::class.java)
            ContextCompat.startForegroundService(context, svc)
        }
    }
}
