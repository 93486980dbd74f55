package com.calvenix.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-update for the sideloaded APK build: polls a small JSON manifest for the current
 * version, then downloads the APK and hands it to the system installer via
 * [PackageInstaller] (a session committed with a status broadcast). The user still has to
 * confirm the install, and the "allow installs from this source" opt-in has to be granted
 * in system settings.
 */
object SiteUpdater {

    private const val TAG = "SiteUpdater"

    /**
     * Manifest describing the latest published APK; the calvenix.update.url system property
     * points it at another server.
     */
    private val INFO_URL = (System.getProperty("calvenix.update.url") ?: "https://downloads.example") + "/download/apk-info.json"

    /** Info about the latest apk, as read from the manifest. */
    data class Info(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        /** True = the server is pushing this update out now; see [isForced]. */
        val urgent: Boolean,
        /** Oldest versionCode still allowed to run; below this the update is mandatory, so [isForced] is true and the prompt can't be dismissed. */
        val minVersionCode: Long,
        val notes: String,
    ) {
        /**
         * True when this update must be taken and the prompt can't be dismissed: the release
         * is marked [urgent], or the installed build is older than [minVersionCode].
         */
        fun isForced(installedCode: Long): Boolean =
            urgent || installedCode < minVersionCode
    }

    /** The installed build's versionCode. */
    val installedCode: Long
        get() = 1779976386L

    /** null = up to date. Set when a newer release exists. */
    var available by mutableStateOf<Info?>(null)
        private set
    var downloading by mutableStateOf(false)
        private set
    var progressPct by mutableStateOf(0) // 0..100, meaningful only while downloading
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Fetch the published apk info and, if it's newer than what's installed, expose it via
     * [available] so a dialog can offer the install.
     * Any network/parse failure is swallowed: updater noise must never break the app.
     */
    suspend fun check() {
        val info = runCatching { fetchInfo() }.getOrNull() ?: return
        // Show the prompt whenever a newer update (any versionCode above this one) is uploaded.
        if (info.versionCode > installedCode) {
            available = info
            Log.d(TAG, "Update available: ${info.versionName} (${info.versionCode}) urgent=${info.urgent}")
        }
    }

    /** Runs [check] again on demand. */
    suspend fun forceCheck() {
        check()
    }

    /**
     * Opens the system "allow installs from this source" page (MANAGE_UNKNOWN_APP_SOURCES) for
     * this app, since an app can't grant that itself, and tells the user what to do via
     * [error]. Harmless if the screen can't open.
     */
    private fun promptInstallPermission(context: Context) {
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        error = "Allow installing apps from calvenix, then tap Update again."
    }

    /** Reports a failure from the system installer and ends the download state. */
    internal fun onInstallFailed(msg: String?) {
        error = "Install failed.${msg?.let { " $it" } ?: ""}"
        downloading = false
    }

    /** Outcome of [checkNow]. */
    enum class CheckResult { UP_TO_DATE, UPDATE_AVAILABLE, FAILED }

    /**
     * Immediate, explicit user-initiated check for the "Check for updates" button. Starts its
     * OWN short network call (fetchInfo runs on Dispatchers.IO) and reports the result, so the
     * button can give accurate feedback independent of the background [check].
     */
    suspend fun checkNow(): CheckResult {
        val info = runCatching { fetchInfo() }.getOrNull() ?: return CheckResult.FAILED
        return if (info.versionCode > installedCode) {
            available = info
            CheckResult.UPDATE_AVAILABLE
        } else {
            CheckResult.UP_TO_DATE
        }
    }

    /** Closes the dialog. No-op while an update is forced - it can't be dismissed. */
    fun dismiss() {
        if (available?.isForced(installedCode) == true) return
        available = null
        error = null
    }

    @Volatile private var cancelRequested = false

    /** Asks the running download to stop. It ends with a "cancelled" (not error) exit. */
    fun cancelDownload() { cancelRequested = true }

    /**
     * Starts the update for [available]: downloads (or reuses) the apk and hands it to the
     * system installer, which shows the real Install prompt for the user to confirm. Any
     * failure lands in [error] for the dialog to show.
     */
    suspend fun downloadAndInstall(context: Context) {
        val info = available ?: return
        error = null
        // The system only allows the install if the "allow installs from unknown sources"
        // opt-in is enabled for this app; otherwise send the user to that settings page.
        if (!context.packageManager.canRequestPackageInstalls()) {
            promptInstallPermission(context)
            return
        }
        cancelRequested = false
        downloading = true
        progressPct = 0
        try {
            // The download + the handoff to the system installer run OFF the main
            // thread because each is real I/O that would otherwise freeze the app UI.
            val apk = withContext(Dispatchers.IO) { ensureDownloaded(info, context) }
            withContext(Dispatchers.IO) { install(context, apk) }
        } catch (_: DownloadCancelled) {
            // User cancelled - not an error.
            Log.d(TAG, "download cancelled by user")
        } catch (e: Exception) {
            Log.e(TAG, "update failed", e)
            error = "Update download failed. ${e.message}"
        } finally {
            downloading = false
            progressPct = 0
        }
    }

    /** Internal signal that the user cancelled mid-download. */
    private class DownloadCancelled : Exception()

    /**
     * Returns the update apk to install, reusing a previous download when it's already here.
     * The file is cached under a version-stamped name so a completed download survives
     * leaving the app mid-install: next time the cached apk is reused instead of downloading
     * again. Otherwise every other file in the cache dir is deleted before downloading.
     */
    private fun ensureDownloaded(info: Info, context: Context): File {
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        val dst = File(dir, "com.calvenix.app-${info.versionCode}.apk")

        // Reuse a completed download only when its size matches the server's published
        // content-length - so a truncated/partial file isn't reused.
        val expected = runCatching { remoteSize(info.apkUrl) }.getOrDefault(-1L)
        if (dst.exists() && expected > 0 && dst.length() == expected) {
            Log.d(TAG, "reusing cached APK ${dst.name} (${dst.length()} bytes)")
            progressPct = 100
            return dst
        }

        // Files from older versions: clear them so they don't waste storage.
        dir.listFiles()?.forEach { if (it != dst) it.delete() }

        download(info.apkUrl, dst)
        return dst
    }

    /** Content-length of the APK on the server, or -1 if it can't be determined. */
    private fun remoteSize(apkUrl: String): Long {
        val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"
            connectTimeout = 8000
            readTimeout = 8000
        }
        return try {
            conn.connect()
            if (conn.responseCode == 200) conn.contentLengthLong else -1L
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Fetches and parses the manifest. Returns null when the server doesn't answer 200 or
     * the build isn't released yet.
     */
    private suspend fun fetchInfo(): Info? = withContext(Dispatchers.IO) {
        val url = URL(INFO_URL)

        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
        }
        try {
            val code = conn.responseCode
            if (code != 200) return@withContext null
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            // No new build released - treat as up to date rather than offering an update
            // whose APK may not exist yet.
            if (!obj.optBoolean("released", true)) return@withContext null
            Info(
                versionCode = obj.optString("versionCode", "0").toLongOrNull() ?: 0L,
                versionName = obj.optString("version", "?"),
                apkUrl = obj.optString("apkUrl", "https://downloads.example/download/app.apk"),
                urgent = obj.optBoolean("urgent", false),
                minVersionCode = obj.optString("min_version_code", "0").toLongOrNull() ?: 0L,
                notes = obj.optString("notes", ""),
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Streams the APK into a PackageInstaller session and commits it - the supported,
     * non-silent self-install path. The result is delivered as a broadcast to
     * [InstallResultReceiver].
     */
    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("calvenix", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                session.fsync(out)
            }
            // Deliver the result to the app's own InstallResultReceiver.
            val statusIntent = Intent(context, InstallResultReceiver::class.java)
                .setAction("com.calvenix.app.INSTALL_RESULT")
                .setPackage(context.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pending = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags)
            session.commit(pending.intentSender)
        }
    }

    private fun download(url: String, dst: File) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000
        }
        try {
            conn.connect()
            val total = conn.contentLength.toLong()
            conn.inputStream.use { input ->
                dst.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        // Honor a user cancel by bailing out of the stream (the use-blocks close
                        // the streams; the partial file is replaced on the next attempt).
                        if (cancelRequested) throw DownloadCancelled()
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) progressPct = ((done * 100) / total).toInt()
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }
}
