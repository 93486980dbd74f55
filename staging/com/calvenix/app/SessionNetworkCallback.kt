/*
 * On each network availability event, logs it and, through the main handler, retries
 * SessionManager's startup check only while its offline flag is set.
 */
package com.calvenix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import com.calvenix.network.CalvenixLogger

/** Triggers a re-check when the network becomes available after an offline state. */
class SessionNetworkCallback internal constructor(private val context: Context) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        CalvenixLogger.d("CalvenixSessionManager", "Network became available")
        // The flag read and the retry run on the main handler's thread, not the callback thread.
        SessionManager.mainHandler.post {
            if (SessionManager._isOffline.value) {
                CalvenixLogger.d("CalvenixSessionManager", "Network restored while offline dialog is visible; retrying check")
                SessionManager.retryStartupCheck(context)
            }
        }
    }
}
