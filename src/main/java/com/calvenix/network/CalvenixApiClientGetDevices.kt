/*
 * Loads the devices registered to the account identified by a token and returns them as
 * CalvenixDevice values inside a Result. Unlike the other calls here, the token travels
 * URL-encoded in the query string, and both log calls use the URL without that query. The body is
 * parsed as JSON before the status is checked. Success therefore needs both a 200 and "success":
 * true, and everything else becomes a failure carrying error_desc or a status message.
 */
package com.calvenix.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CalvenixApiClient.getDevices(tokenuuid: String): Result<List<CalvenixDevice>> = withContext(Dispatchers.IO) {
    try {
        val startTime = System.currentTimeMillis()
        // Encoding keeps characters such as + or & in the token from splitting or altering the
        // query.
        val encodedToken = URLEncoder.encode(tokenuuid, "UTF-8")
        val url = URL("$baseUrl/calvenix-users/devices?tokenuuid=$encodedToken")
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            // These 3-second limits are shorter than the 10 seconds used for contacts and secure
            // box items.
            connectTimeout = 3000
            readTimeout = 3000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }

        CalvenixLogger.api("GET", "$baseUrl/calvenix-users/devices", null, null)

        val responseCode = connection.responseCode
        val responseStr = readResponse(connection)

        CalvenixLogger.apiResponse("GET", "$baseUrl/calvenix-users/devices", responseCode, responseStr, System.currentTimeMillis() - startTime)

        // A non-JSON body throws here even on error statuses, so the outer catch returns that
        // parse exception instead of the status message.
        val json = JSONObject(responseStr)

        if (responseCode == 200 && json.optBoolean("success", false)) {
            val arr = json.optJSONArray("devices")
            val list = mutableListOf<CalvenixDevice>()
            // A missing devices array yields an empty list, not a failure.
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // device_id is required, and one entry without it fails the whole call;
                    // device_type falls back to Mobile, and the other fields stay null when
                    // absent.
                    list.add(
                        CalvenixDevice(
                            deviceId = obj.getString("device_id"),
                            isCurrent = obj.optBoolean("is_current", false),
                            deviceType = obj.optNullableString("device_type") ?: "Mobile",
                            os = obj.optNullableString("os"),
                            osVersion = obj.optNullableString("os_version"),
                            countryIso = obj.optNullableString("country_iso"),
                            lastActive = obj.optNullableString("last_active"),
                            expiryDate = obj.optNullableString("expiry_date")
                        )
                    )
                }
            }
            Result.success(list)
        } else {
            Result.failure(Exception(json.optNullableString("error_desc") ?: "Failed to load devices: Code $responseCode"))
        }
    } catch (e: Exception) {
        CalvenixLogger.e("API", "getDevices failed: ${e.message}", e)
        Result.failure(e)
    }
}
