/*
 * Downloads a file fully into memory. An absolute URL is used as given, and a relative path is
 * resolved against the storage host or baseUrl. The bearer token is attached only when the final
 * URL matches baseUrl or the storage host in scheme, host and port. The body is read in 8 KB
 * chunks, and when the length is known, progress is posted on the Main dispatcher each time the
 * whole percentage changes. A non-2xx status returns a failure before the body is read, and thrown
 * exceptions are caught and returned as failures.
 */
package com.calvenix.network

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CalvenixApiClient.downloadEncryptedFileRequest(
    fileUrl: String,
    token: String?,
    onProgress: ((Float) -> Unit)?
): Result<ByteArray> {
    return try {
        // Absolute URLs are used as-is; "/api/" paths go to the storage host, anything else to the files endpoint
        val storageUrl = System.getProperty("calvenix.storage.url") ?: "https://storage.example"
        val actualUrl = when {
            fileUrl.startsWith("http") -> fileUrl
            fileUrl.startsWith("/api/") -> storageUrl + fileUrl
            else -> "$baseUrl/files/${fileUrl.trimStart('/')}"
        }
        val url = URL(actualUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // An absolute URL pointing at any other host gets no Authorization header, so the token is
        // not sent there.
        if (token != null && (sameOrigin(url, URL("$baseUrl")) || sameOrigin(url, URL(storageUrl)))) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        
        CalvenixLogger.api("GET", url.toString(), null, null)
        
        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            return Result.failure(Exception("Download failed: $responseCode"))
        }
        
        // This is -1 when the server gives no length. Then the buffer starts at 8192 bytes and no
        // progress is reported.
        val contentLength = connection.contentLength
        val bytes = connection.inputStream.use { input: java.io.InputStream ->
            val buffer = ByteArray(8192)
            val output = ByteArrayOutputStream(if (contentLength > 0) contentLength else 8192)
            var bytesRead: Int
            var totalRead = 0
            var lastPct = -1
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
                totalRead += bytesRead
                if (onProgress != null && contentLength > 0) {
                    // Multiplying as a Long avoids Int overflow past about 21 MB. Example: 8192 of
                    // 50000 bytes gives pct 16 and progress 0.16384.
                    val pct = (totalRead.toLong() * 100 / contentLength).toInt()
                    if (pct != lastPct) {
                        lastPct = pct
                        val progress = totalRead.toFloat() / contentLength
                        // This switches threads only when pct changes, not once per chunk.
                        withContext(Dispatchers.Main) {
                            // This caps progress at 1 when more bytes arrive than Content-Length
                            // declared.
                            onProgress(progress.coerceAtMost(1f))
                        }
                    }
                }
            }
            output.toByteArray()
        }
        Result.success(bytes)
    } catch (e: Exception) {
        CalvenixLogger.e("API", "downloadEncryptedFile failed: ${e.message}", e)
        Result.failure(e)
    }
}

private fun sameOrigin(a: URL, b: URL): Boolean =
    a.protocol.equals(b.protocol, ignoreCase = true) &&
        a.host.equals(b.host, ignoreCase = true) &&
        (if (a.port == -1) a.defaultPort else a.port) == (if (b.port == -1) b.defaultPort else b.port)
