package com.calvenix.app.debug

import android.content.Context
import com.calvenix.app.BuildConfig
import com.calvenix.app.SessionManager
import com.calvenix.app.util.DeviceId
import com.calvenix.network.CalvenixLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Uploads persisted debug sessions via [DebugLogApi].
 *
 * - [startAutoUpload]: every minute it sends the current session only when the file
 *   actually changed since the last upload. Gated by the "debug_active" flag
 *   (defaults to BuildConfig.DEBUG).
 * - [sendLast]: uploads the most recent session.
 * - [sendAll]: uploads every locally-persisted session once.
 * - [pullNow]: fire-and-forget upload of the most recent session.
 */
object DebugLogUploader {

    private const val AUTO_INTERVAL_MS = 1 * 60_000L
    private const val MAX_CHARS = 500_000

    @Volatile private var autoStarted = false
    /**
     * SupervisorJob keeps one failed launch from cancelling later uploads.
     */
    private val autoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Dimensione del file gia' inviato nel run corrente (per non reinviare a vuoto). */
    @Volatile private var lastUploadedSize: Long = -1

    /** Upload the most recent session. Returns true on success. */
    suspend fun sendLast(context: Context): Boolean {
        val id = CalvenixLogger.currentSessionId
            ?: CalvenixLogger.listSessionIds(context).firstOrNull()
            ?: return false
        return send(context, id)
    }

    /** Upload all locally-persisted sessions. Returns how many were sent. */
    suspend fun sendAll(context: Context): Int {
        var count = 0
        for (id in CalvenixLogger.listSessionIds(context)) {
            if (send(context, id)) count++
        }
        return count
    }

    /** One-shot upload of the most recent session. Fire-and-forget. */
    fun pullNow(context: Context) {
        // The application context keeps the coroutine from holding on to an Activity.
        autoScope.launch { sendLast(context.applicationContext) }
    }

    /** Start the every-minute auto-upload loop once (idempotent). */
    fun startAutoUpload(context: Context) {
        if (autoStarted) return
        autoStarted = true
        val app = context.applicationContext
        autoScope.launch {
            while (isActive) {
                // Waits before the first check, so nothing is sent until one interval after start.
                delay(AUTO_INTERVAL_MS)
                try {
                    // The flag is re-read every tick, so toggling it takes effect without
                    // restarting the loop.
                    if (!autoEnabled(app)) continue
                    val id = CalvenixLogger.currentSessionId ?: continue
                    val size = CalvenixLogger.sessionFileSize(app, id)
                    // Se niente di nuovo dall'ultimo invio, non rimandare (utente fermo).
                    if (size <= 0 || size == lastUploadedSize) continue
                    // Recorded only on success, so a failed upload is retried on the next tick.
                    if (send(app, id)) lastUploadedSize = size
                } catch (_: Exception) {
                    /* never crash the app over background upload */
                }
            }
        }
    }

    private fun autoEnabled(context: Context): Boolean =
        context.getSharedPreferences("calvenix_debug", Context.MODE_PRIVATE)
            .getBoolean("debug_active", BuildConfig.DEBUG)

    private suspend fun send(context: Context, sessionId: String): Boolean {
        // Without an active account nothing is sent.
        val token = SessionManager.activeAccount?.tokenuuid ?: return false
        var logs = CalvenixLogger.readSession(context, sessionId)
        if (logs.isBlank()) return false
        if (logs.length > MAX_CHARS) {
            // Keeps the newest MAX_CHARS chars and prefixes a marker. For example, 600,000 chars
            // become "…[truncated 100000 chars]" plus the last 500,000, so the result slightly
            // exceeds MAX_CHARS.
            logs = "…[truncated ${logs.length - MAX_CHARS} chars]\n" + logs.takeLast(MAX_CHARS)
        }
        return DebugLogApi.send(token, DeviceId.get(context), sessionId, logs)
    }
}
