/*
 * Sends a DELETE that revokes one device of the account, with tokenuuid and the device id in the
 * query string and no Authorization header or body. It reuses the client's baseUrl, readResponse
 * and optNullableString.
 */
package com.calvenix.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Revoca un dispositivo dal backend dato il suo ID.
 * Timeout di connessione e lettura di 3s.
 */
internal class CalvenixApiClientRevokeDevice(private val tokenuuid: String, private val deviceId: String, private val client: CalvenixApiClient) {
    suspend operator fun invoke(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val startTime = System.currentTimeMillis()
            val encodedTokenuuid = URLEncoder.encode(tokenuuid, "UTF-8")
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val url = URL("${client.baseUrl}/calvenix-users/devices?tokenuuid=$encodedTokenuuid&device_id=$encodedDeviceId")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.requestMethod = "DELETE"
            connection.setRequestProperty("Accept", "application/json")
            
            // The logged URL leaves out the query, so the tokenuuid and device id values are not
            // written to the log.
            CalvenixLogger.api("DELETE", "${client.baseUrl}/calvenix-users/devices", null, null)
            val responseCode = connection.responseCode
            val responseString = client.readResponse(connection)
            val duration = System.currentTimeMillis() - startTime
            CalvenixLogger.apiResponse("DELETE", "${client.baseUrl}/calvenix-users/devices", responseCode, responseString, duration)
            
            // Text that is not JSON makes this constructor throw, and the catch turns that into a
            // failure.
            val json = JSONObject(responseString)
            // Stricter than send: only an exact 200 counts, so a 204 fails, and a missing success
            // counts as false.
            if (responseCode == 200 && json.optBoolean("success", false)) {
                Result.success(true)
            } else {
                Result.failure(Exception(client.optNullableString(json, "error_desc") ?: "Failed to revoke device: Code $responseCode"))
            }
        } catch (e: Exception) {
            CalvenixLogger.e("API", "revokeDevice failed: ${e.message}", e)
            Result.failure(e)
        }
    }
}
