package com.calvenix.network

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Logger infrastruttura per Calvenix.
 * - Mascheramento automatico dati sensibili
 * - Scrittura immediata a file (thread-safe)
 * - Auto-delete log più vecchi di 48h all'avvio
 *
 * Sessioni: identificate da un ID generato all'init().
 * Ogni init() crea il proprio file di sessione.
 *
 * Formato ID: yyMMdd + HHmmss + 4 cifre random = 16 caratteri.
 * Es. "260507143052" + "7391" = "2605071430527391"
 *     ↑yy ↑MM↑dd ↑HH↑mm↑ss     ↑cifre random
 */
object CalvenixLogger {
    private const val LOG_DIR = "logs"
    private const val RETENTION_MS = 48 * 60 * 60 * 1000L  // 48 ore
    private const val MAX_DISPLAY_BODY_CHARS = 500

    private var logFile: File? = null
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val sessionIdFormat = SimpleDateFormat("yyMMddHHmmss", Locale.US)
    private val lock = Any()

    /** Session ID corrente = nome del file senza .log. */
    @Volatile
    var currentSessionId: String? = null
        private set

    /**
     * Inizializza il logger.
     * - Crea la directory logs/ se non esiste
     * - Cancella file .log più vecchi di 48h
     * - Genera un nuovo session ID e crea il file di sessione omonimo
     *   Formato: yyMMddHHmmss + 4 cifre random  (ID leggibile e quasi univoco)
     */
    fun init(context: Context) {
        synchronized(lock) {
            val dir = File(context.filesDir, LOG_DIR)
            if (!dir.exists()) dir.mkdirs()

            // Age comes from lastModified; the cutoff is now minus 172,800,000 ms. This pass runs
            // before the new session file exists, so it never removes it.
            val cutoff = System.currentTimeMillis() - RETENTION_MS
            dir.listFiles { _, name -> name.endsWith(".log") }
                ?.forEach { if (it.lastModified() < cutoff) it.delete() }

            // Padding keeps the ID at 16 characters, e.g. 42 becomes "0042". If two init() calls
            // in the same second draw the same digits, createNewFile() returns false and the
            // existing file is appended to.
            val hash = Random.nextInt(0, 10000).toString().padStart(4, '0')
            val sessionId = "${sessionIdFormat.format(Date())}$hash"
            currentSessionId = sessionId

            val file = File(dir, "$sessionId.log")
            file.createNewFile()
            logFile = file
        }
    }

    // ─── Livelli di log ───────────────────────────────────────────────────────

    fun d(tag: String, message: String) = log("D", tag, message)
    fun i(tag: String, message: String) = log("I", tag, message)
    fun w(tag: String, message: String) = log("W", tag, message)
    fun e(tag: String, message: String) = log("E", tag, message)
    /**
     * The stack trace follows a newline, so one entry spans several lines in the file.
     */
    fun e(tag: String, message: String, throwable: Throwable) =
        log("E", tag, "$message\n${throwable.stackTraceToString()}")

    // ─── Informazioni API ─────────────────────────────────────────────────────

    /**
     * Logga una richiesta HTTP in uscita con mascheramento dati sensibili.
     */
    fun api(method: String, url: String, headers: Map<String, String>?, body: String?) {
        val safeBody = maskSensitiveData(body)
        val headerStr = headers?.entries?.joinToString(", ") { "${it.key}: ${it.value}" } ?: "none"
        val msg = buildString {
            append("→ API REQUEST  $method $url")
            append("\n    Headers: $headerStr")
            append("\n    Body: ${safeBody ?: "(empty)"}")
        }
        log("I", "API", msg)
    }

    /**
     * Logga la risposta HTTP con mascheramento dati sensibili.
     */
    fun apiResponse(method: String, url: String, responseCode: Int, responseBody: String?, durationMs: Long) {
        val truncated = responseBody?.let {
            // For example, a 1,200-character body keeps 500 characters and gets "…[truncated 700
            // chars]" appended.
            if (it.length > MAX_DISPLAY_BODY_CHARS) {
                "${it.take(MAX_DISPLAY_BODY_CHARS)}…[truncated ${it.length - MAX_DISPLAY_BODY_CHARS} chars]"
            } else it
        } ?: "(empty)"
        // Truncation runs first, so the regexes only see the first 500 body characters plus the
        // truncation suffix.
        val masked = maskSensitiveData(truncated)
        val msg = buildString {
            append("← API RESPONSE $method $url")
            append("\n    Status: $responseCode | Duration: ${durationMs}ms")
            append("\n    Body: $masked")
        }
        log("I", "API", msg)
    }

    // ─── Lettura log ─────────────────────────────────────────────────────────

    fun getLogContent(): String = synchronized(lock) {
        // This reads only the current session and returns an empty string before init().
        try { logFile?.readText() ?: "" } catch (e: Exception) { "(error reading log: ${e.message})" }
    }

    /**
     * Restituisce gli ID di tutte le sessioni disponibili, dal più recente al più vecchio.
     */
    fun listSessionIds(context: Context): List<String> {
        val dir = File(context.filesDir, LOG_DIR)
        // Sorted by last write time, not by name. A missing directory makes listFiles return null,
        // which gives an empty list.
        return dir.listFiles { _, name -> name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() }
            ?.map { it.nameWithoutExtension }
            ?: emptyList()
    }

    fun readSession(context: Context, sessionId: String): String {
        return try {
            val file = File(File(context.filesDir, LOG_DIR), "$sessionId.log")
            if (file.exists()) file.readText() else ""
        } catch (e: Exception) {
            "(error reading session $sessionId: ${e.message})"
        }
    }

    fun sessionFileSize(context: Context, sessionId: String): Long {
        val file = File(File(context.filesDir, LOG_DIR), "$sessionId.log")
        return if (file.exists()) file.length() else 0L
    }

    /**
     * Scrive una riga di log già formattata direttamente nel file corrente, senza passare
     * per android.util.Log.
     */
    fun raw(line: String) {
        synchronized(lock) {
            val file = logFile ?: return
            try {
                FileWriter(file, true).use { fw -> fw.appendLine(line) }
            } catch (_: Exception) { /* silenzioso */ }
        }
    }

    // ─── Internals ────────────────────────────────────────────────────────────

    private fun log(level: String, tag: String, message: String) {
        val ts = synchronized(lock) { timestampFormat.format(Date()) }
        val line = "[$ts] [$level] [$tag] $message"

        // Any other level skips logcat but is still written to the file.
        when (level) {
            "D" -> Log.d(tag, message)
            "I" -> Log.i(tag, message)
            "W" -> Log.w(tag, message)
            "E" -> Log.e(tag, message)
        }

        synchronized(lock) {
            // Before init() there is no file, so the line only reaches logcat.
            val file = logFile ?: return
            try {
                FileWriter(file, true).use { fw -> fw.appendLine(line) }
            } catch (e: Exception) {
                // This goes straight to logcat, because calling log() here would retry the same
                // failing write.
                Log.e("CalvenixLogger", "Failed to write log line: ${e.message}")
            }
        }
    }

    private fun maskSensitiveData(input: String?): String? {
        if (input == null) return null
        // tokenuuid keeps its first 8 characters, so "abcdefgh1234" becomes "abcdefgh…". Values
        // shorter than 8 characters don't match and stay unchanged. Any key ending in
        // password_hash is masked and keeps its original key text.
        return input
            .replace(Regex("\"tokenuuid\"\\s*:\\s*\"([^\"]{8})[^\"]*\""),
                "\"tokenuuid\":\"$1…\"")
            .replace(Regex("\"[^\"]*password_hash\"\\s*:\\s*\"[^\"]*\"")) {
                "${it.value.substringBefore(":")}:\"***MASKED***\""
            }
            .replace(Regex("\"password_plain\"\\s*:\\s*\"[^\"]*\""),
                "\"password_plain\":\"***MASKED***\"")
            .replace(Regex("\"cryptophrase_half_hash\"\\s*:\\s*\"[^\"]*\""),
                "\"cryptophrase_half_hash\":\"***MASKED***\"")
            .replace(Regex("\"cryptophrase_hash_full\"\\s*:\\s*\"[^\"]*\""),
                "\"cryptophrase_hash_full\":\"***MASKED***\"")
    }
}
