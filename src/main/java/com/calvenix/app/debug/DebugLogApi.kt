package com.calvenix.app.debug

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DebugLogApi {

    // The calvenix.debuglog.url system property points the upload at another server.
    private val URL_STR = (System.getProperty("calvenix.debuglog.url") ?: "https://api.app-backend.example") + "/api/debug-logs"
    /**
     * A call can wait up to 15 seconds to connect, then up to 20 seconds for each read.
     */
    private const val CONNECT_TIMEOUT_MS = 15000
    private const val READ_TIMEOUT_MS = 20000

    /**
     * POST debug log blob to backend.
     *
     * @param tokenuuid  Access token (for Authorization header)
     * @param deviceId   Device identifier
     * @param sessionId  Session identifier
     * @param data       Log text
     * @return true on 2xx, false on any error (silent failure — never breaks the app)
     */
    suspend fun send(
        tokenuuid: String,
        deviceId: String,
        sessionId: String,
        data: String
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(URL_STR).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $tokenuuid")
                doOutput = true
            }

            val body = JSONObject().apply {
                put("device_id", deviceId)
                put("session_id", sessionId)
                put("data", data)
            }

            try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            // Reading the code sends the request and blocks up to READ_TIMEOUT_MS for the reply;
            // the response body is never read.
            val code = conn.responseCode

            code in 200..299
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // I/O errors and timeouts all end here, so callers only ever see false.
            false
        }
    }
}
