package com.calvenix.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.calvenix.app.debug.DebugLogUploader
import com.calvenix.app.service.CallFlowLogger
import com.calvenix.shared.storage.AndroidSecureStorage

class CalvenixApplication : Application() {

    companion object {
        private const val TAG = "CalvenixApp"
        lateinit var appContext: Application
            private set

        /**
         * True when Google Play Services is available on this device. False on
         * devices where it is missing or disabled.
         */
        @Volatile
        var hasGms: Boolean = false
            private set

        /**
         * Tracks whether the app is in the foreground (any activity started).
         */
        @Volatile
        var isInForeground: Boolean = false
            private set
    }

    /**
     * Lifecycle callbacks run on the main thread, so this counter needs no synchronization.
     */
    private var startedActivityCount = 0

    override fun onCreate() {
        super.onCreate()
        // Set before any other setup; reading appContext before this line throws, since it is
        // lateinit.
        appContext = this
        CallFlowLogger.init(this)
        if (BuildConfig.DEBUG) DebugLogUploader.startAutoUpload(this)
        // Warm up secure storage on a background thread so later token reads
        // don't block the main thread.
        Thread {
            try { AndroidSecureStorage.prewarm(this) }
            catch (e: Exception) { Log.w(TAG, "SecureStorage prewarm failed", e) }
        }.start()
        val gmsResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        // Only SUCCESS counts; missing, disabled or update-required results all leave hasGms
        // false.
        hasGms = (gmsResult == ConnectionResult.SUCCESS)
        Log.d(TAG, "GMS detection: hasGms=$hasGms (result=$gmsResult)")

        if (hasGms) {
            Log.d(TAG, "Path A: FCM mode — no persistent service")
        } else {
            Log.d(TAG, "Path B: Foreground service mode — MQTT keep-alive")
        }

        // Track foreground state: true when ANY activity is started, false when ALL stopped.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                // A count, not a flag: switching activities starts the new one before stopping the
                // old, so the count goes 1, 2, 1 and never touches zero.
                startedActivityCount++
                isInForeground = true
                Log.d(TAG, "Activity STARTED (${activity.localClassName}), foreground=true, count=$startedActivityCount")
            }
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                startedActivityCount--
                if (startedActivityCount <= 0) {
                    // Clamped so a stop without a matching start cannot leave the count negative.
                    startedActivityCount = 0
                    isInForeground = false
                    Log.d(TAG, "ALL activities STOPPED, foreground=false")
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
