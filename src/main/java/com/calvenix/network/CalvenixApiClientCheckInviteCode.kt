/*
 * Looks up an invite by its code with a GET to the invites endpoint on baseUrl, and adds a bearer
 * header only when a token is given. The request and the response are each logged, the response
 * together with the time elapsed since the start. A 200 body is read as a JSON array, and its
 * first element is turned into an invite by parseCalvenixInvite. Any other status, and any
 * exception thrown along the way, comes back as a failed Result.
 */
package com.calvenix.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

internal fun CalvenixApiClient.checkInviteCodeRequest(code: String, tokenuuid: String?): Result<CalvenixInvite?> {
    return try {
        val startTime = System.currentTimeMillis()
        // Form-style encoding keeps the code inside one query value, for example "ab c&d" becomes
        // "ab+c%26d".
        val encodedCode = URLEncoder.encode(code, "UTF-8")
        val url = URL("$baseUrl/invites?code=$encodedCode")
        val connection = url.openConnection() as HttpURLConnection
        
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        if (tokenuuid != null) {
            connection.setRequestProperty("Authorization", "Bearer $tokenuuid")
        }
        
        CalvenixLogger.api("GET", "$baseUrl/invites?code=$encodedCode", null, null)
        
        // Reading responseCode sends the request, so a connect or read timeout (3000 ms each)
        // throws here and ends in the catch block.
        val responseCode = connection.responseCode
        val responseString = readResponse(connection)
        
        CalvenixLogger.apiResponse("GET", "$baseUrl/invites?code=$encodedCode", responseCode, responseString, System.currentTimeMillis() - startTime)
        
        if (responseCode == 200) {
            val jsonArray = JSONArray(responseString)
            // An empty array means no match and gives success(null) rather than a failure. If
            // several invites match, only the first is used.
            if (jsonArray.length() > 0) {
                val inviteJson = jsonArray.getJSONObject(0)
                val invite = parseCalvenixInvite(inviteJson)
                Result.success(invite)
            } else {
                Result.success(null)
            }
        } else {
            Result.failure(Exception("Failed to check invite: Code $responseCode"))
        }
    } catch (e: Exception) {
        CalvenixLogger.e("API", "checkInviteCode failed: ${e.message}", e)
        Result.failure(e)
    }
}
