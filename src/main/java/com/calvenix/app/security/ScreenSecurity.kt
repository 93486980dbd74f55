package com.calvenix.app.security

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import com.calvenix.app.SessionManager
import com.calvenix.crypto.SecureStorageManager

/**
 * Per-profile screen-capture protection, which sets
 * [WindowManager.LayoutParams.FLAG_SECURE] on the app window so the
 * content can't be captured in screenshots / screen recordings / the
 * recents-screen preview.
 *
 * Setting is persisted per profile and read synchronously from
 * [SecureStorageManager]'s SharedPreferences.
 */
object ScreenSecurity {
    private const val KEY = "protector_screen_capture_protection"
    private const val DEFAULT_ENABLED = false

    /**
     * Any failure building the storage yields null, so callers get the default instead of an
     * exception.
     */
    private fun storage(context: Context) = runCatching { SecureStorageManager(context) }.getOrNull()

    fun isProtectionEnabled(context: Context): Boolean {
        return try {
            val s = storage(context) ?: return DEFAULT_ENABLED
            // Active account's profile, falling back to the last logged-in one
            val effective = SessionManager.activeAccount?.profileid
                ?: s.getLastLoggedInProfileId()
            val sp = s.sharedPreferences
            sp.getBoolean("${KEY}_${effective}", DEFAULT_ENABLED)
        } catch (_: Exception) {
            // Any error while resolving the profile or reading preferences reports protection as
            // off.
            DEFAULT_ENABLED
        }
    }

    /**
     * Applies the current saved setting to [activity]'s window.
     */
    fun apply(activity: Activity) {
        setSecure(activity, isProtectionEnabled(activity))
    }

    fun setSecure(activity: Activity, secure: Boolean) {
        if (secure) {
            // Passing FLAG_SECURE as both value and mask changes only that bit and leaves other
            // window flags untouched.
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. Returns null when the chain ends
     * at a non-wrapper base, as with the application context.
     */
    fun findActivity(context: Context): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
