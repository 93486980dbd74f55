package com.calvenix.app.util

import android.content.Context
import android.provider.Settings

/**
 * The device id the app reports to the server: ANDROID_ID, or "Unknown" when it cannot be read.
 */
object DeviceId {
    fun get(context: Context): String = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "Unknown"
    } catch (e: Exception) {
        "Unknown"
    }
}
