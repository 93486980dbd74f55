package com.calvenix.app.service

import android.content.Context
import android.os.Build
import android.util.Log
import com.calvenix.app.CalvenixApplication
import com.calvenix.network.CalvenixLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Single shared log for the whole call flow.
 *
 *   • Every tagged step goes to Logcat (tag "📞CALL").
 *   • The SAME line is appended to a plain-text file on the phone:
 *         <app external files dir>/calvenix_call.log
 *
 * The file is WIPED fresh whenever init() is called, so the log never bloats
 * with old sessions.
 */
object CallFlowLogger {

    private const val TAG = "📞CALL"
    private const val LOG_FILE_NAME = "calvenix_call.log"

    // ── Internal (private) state — not part of the public API ────────────────
    private val stepCounter = AtomicInteger(0)
    /**
     * Guarded by synchronizing on the list itself. Readers get copies, never the live list.
     */
    private val _entries = mutableListOf<LogEntry>()
    /**
     * Serializes assigning logFile and writing to it across threads.
     */
    private val fileLock = Any()

    @Volatile
    private var logFile: File? = null

    // Locale.US so timestamps are always printed in a fixed format.
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val headerTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    // ── Data model ───────────────────────────────────────────────────────────

    data class LogEntry(
        val step: Int,
        val timestamp: String,
        val source: String,
        val function: String,
        val message: String,
        val extra: Map<String, String> = emptyMap()
    ) {
        // Example: "[3] 14:02:07.512 [CallService.start] ringing | room=abc, video=true". The
        // extra part is omitted when empty.
        override fun toString(): String {
            val extraStr = if (extra.isEmpty()) ""
            else " | " + extra.entries.joinToString(", ") { "${it.key}=${it.value}" }
            return "[$step] $timestamp [$source.$function] $message$extraStr"
        }
    }

    /** All entries recorded this session (in-memory). */
    fun getEntries(): List<LogEntry> = synchronized(_entries) { _entries.toList() }

    // ── Lifecycle: wipe + start a fresh log file ─────────────────────────────

    /** Initialise the call log file for a fresh app session. */
    fun init(context: Context) {
        try {
            // Falls back to internal storage when external storage is unavailable and
            // getExternalFilesDir returns null.
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            val f = File(dir, LOG_FILE_NAME)
            // The path assignment and header write share the lock, so no appended line can land
            // between them and be overwritten.
            synchronized(fileLock) {
                logFile = f
                f.writeText(buildHeader(context)) // overwrite = wipe old logs
            }
            Log.d(TAG, "File logging → ${f.absolutePath}")
        } catch (e: Exception) {
            // Failure is only logged. A later appendToFile recovers the path lazily.
            Log.e(TAG, "log file init failed: ${e.message}")
        }
    }

    /** Absolute path of the current call log file. */
    fun logFilePath(): String? = logFile?.absolutePath

    private fun buildHeader(context: Context): String {
        val now = headerTimeFormat.format(Date())
        val pm = context.packageManager
        val ver = try {
            val pi = pm.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28, so older devices read the int versionCode.
            val c = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            "${pi.versionName} ($c)"
        } catch (e: Exception) { "?" }
        return buildString {
            appendLine("==================================================================")
            appendLine(" CALVENIX CALL LOG  —  wiped fresh on app start")
            appendLine(" started : $now")
            appendLine(" device  : ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine(" android : ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine(" app     : $ver  pkg=${context.packageName}")
            appendLine("==================================================================")
        }
    }

    /** Reset the in-memory buffer and step counter for a NEW call session. */
    fun reset() {
        synchronized(_entries) { _entries.clear() }
        // The counter is zeroed before the session banner is logged, so that banner is step 1.
        stepCounter.set(0)
        // Unlike init(), this keeps the file and only appends a separator.
        appendToFile("")
        appendToFile("---------------------------- new call ----------------------------")
        log("Logger", "reset", "=== NEW CALL SESSION STARTED ===")
    }

    // ── Logging ──────────────────────────────────────────────────────────────

    /**
     * Log a single call-flow step.
     *
     * @param source   Component / file that logs the step.
     * @param function Method or phase.
     * @param message  Human-readable description of what happened.
     * @param extra    Optional key-value context.
     */
    fun log(
        source: String,
        function: String,
        message: String,
        extra: Map<String, String> = emptyMap()
    ) {
        val step = stepCounter.incrementAndGet()
        val entry = LogEntry(
            step = step,
            timestamp = synchronized(timeFormat) { timeFormat.format(Date()) },
            source = source,
            function = function,
            message = message,
            extra = extra
        )
        synchronized(_entries) { _entries.add(entry) }

        val line = entry.toString()
        Log.d(TAG, line)
        appendToFile(line)

        // ALSO pipe the same step into CalvenixLogger.
        try { CalvenixLogger.raw("📞 $line") } catch (_: Exception) {}
    }

    /** Overload accepting vararg key-value pairs for `extra`. */
    fun log(
        source: String,
        function: String,
        message: String,
        vararg pairs: Pair<String, Any?>
    ) {
        // Null values become the text "null", and for duplicate keys the later pair wins.
        val extra = pairs.associate { it.first to (it.second?.toString() ?: "null") }
        log(source, function, message, extra)
    }

    /** Append one already-formatted line to the on-disk log file (best effort). */
    private fun appendToFile(line: String) {
        val f = logFile ?: run {
            // lazy recover if init() wasn't reached
            try {
                val ctx = CalvenixApplication.appContext
                val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
                val rf = File(dir, LOG_FILE_NAME)
                // The path is set only if still unset, so one assigned concurrently by init() is
                // kept.
                synchronized(fileLock) { if (logFile == null) logFile = rf }
                rf
            } catch (e: Exception) { return }
        }
        // Each line reopens the file to append, and write errors are ignored.
        try { synchronized(fileLock) { f.appendText(line + "\n") } } catch (_: Exception) {}
    }

    // ── Diagnostics: full dump ───────────────────────────────────────────────

    /** Dump the full in-memory call log as a single printable string. */
    fun dump(): String = synchronized(_entries) {
        _entries.joinToString("\n") { it.toString() }
    }

    /** Current step count (total entries logged this session). */
    fun stepCount(): Int = stepCounter.get()
}
