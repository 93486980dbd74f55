/*
 * Handles the status broadcast of a package install. A pending user action launches the system's
 * confirmation screen, success does nothing, and any other status goes to
 * SiteUpdater.onInstallFailed with the system's message or the numeric status.
 */
package com.calvenix.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the PackageInstaller commit status of [SiteUpdater]'s install session
 * (action com.calvenix.app.INSTALL_RESULT).
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the status extra is missing, it defaults to STATUS_FAILURE and is reported as a
        // failure.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The system asks the user to confirm the install: show its prompt.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // A receiver's context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
                // Without a confirmation intent, nothing happens.
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> {}
            else -> SiteUpdater.onInstallFailed(
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
            )
        }
    }
}
