/*
 * Asks the presence endpoint for the online status of several profiles at once and returns a map
 * from profile id to PresenceInfo. The ids go out as one comma-separated query value, and the body
 * is read and logged only on status 200. The "presence" object is then walked key by key. Any
 * other status fails with just the code, and exceptions are logged and returned as failures.
 */
package com.calvenix.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CalvenixApiClient.getPresence(
    profileIds: List<Int>,
    token: String?
): Result<Map<Int, PresenceInfo>> = withContext(Dispatchers.IO) {
    try {
        val startTime = System.currentTimeMillis()
        // For ids [3, 8, 15] this yields "3,8,15"; an empty list sends ids= with no value.
        val idsStr = profileIds.joinToString(",")
        val url = URL("$baseUrl/presence?ids=$idsStr")
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 3000
            readTimeout = 3000
            requestMethod = "GET"
            if (token != null) {
                setRequestProperty("Authorization", "Bearer $token")
            }
        }

        CalvenixLogger.api("GET", "$baseUrl/presence?ids=$idsStr", null, null)

        val responseCode = connection.responseCode
        if (responseCode == 200) {
            val responseStr = readResponse(connection)
            CalvenixLogger.apiResponse("GET", "$baseUrl/presence?ids=$idsStr", responseCode, responseStr, System.currentTimeMillis() - startTime)
            val json = JSONObject(responseStr)
            // A body without a presence object gives an empty map rather than a failure.
            val presenceObj = json.optJSONObject("presence") ?: JSONObject()
            
            val resultMap = mutableMapOf<Int, PresenceInfo>()
            val keys = presenceObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Skip keys that are not numeric profile ids
                val id = key.toIntOrNull() ?: continue
                val obj = presenceObj.optJSONObject(key)
                // A key whose value is not an object still gets an entry, offline and with no
                // lastSeen.
                val online = obj?.optBoolean("online", false) ?: false
                // A JSON null can come back from optString as the text "null", so that and the
                // empty string both become a null lastSeen.
                val lastSeen = obj?.optString("lastSeen")?.takeIf { it.isNotEmpty() && it != "null" }
                resultMap[id] = PresenceInfo(online, lastSeen)
            }
            Result.success(resultMap)
        } else {
            Result.failure(Exception("Presence failed: $responseCode"))
        }
    } catch (e: Exception) {
        CalvenixLogger.e("API", "getPresence failed: ${e.message}", e)
        Result.failure(e)
    }
}
