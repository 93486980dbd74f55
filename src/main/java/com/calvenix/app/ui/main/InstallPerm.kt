package com.calvenix.app.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

const val INSTALL_PERM_APPLIES: Boolean = true

/** Uygulamanın bilinmeyen kaynaklardan kurulum izni var mı. Yoklama istisna
 *  fırlatırsa izinli kabul edilir. */
@Suppress("TooGenericExceptionCaught")
fun installPermGranted(ctx: Context): Boolean =
    try { ctx.packageManager.canRequestPackageInstalls() } catch (_: Throwable) { true }

/** Bu uygulamanın bilinmeyen kaynak ayarı ekranını açar; hata olursa sessizce
 *  yutulur. */
fun openInstallPermSettings(ctx: Context) {
    // runCatching drops any failure to start the screen, such as no activity handling the intent.
    runCatching {
        // NEW_TASK lets a non-Activity Context start the activity.
        ctx.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
