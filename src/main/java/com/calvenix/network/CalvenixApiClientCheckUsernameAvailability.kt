/*
 * Asks the server whether a username is free with an unauthenticated GET that carries the
 * URL-encoded name, and logs both the request and the timed response. A 200 body is read as a JSON
 * object and turned into a Boolean. Any other status, or any exception, becomes a failed Result.
 */
package com.calvenix.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal fun CalvenixApiClient.checkUsernameAvailabilityRequest(username: String): Result<Boolean> {
    return try {
        val startTime = System.currentTimeMillis()
        val encoded = URLEncoder.encode(username, "UTF-8")
        val url = URL("$baseUrl/calvenix-users/check?username=$encoded")
        val connection = url.openConnection() as HttpURLConnection
        
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        
        CalvenixLogger.api("GET", "$baseUrl/calvenix-users/check?username=$encoded", null, null)
        
        val responseCode = connection.responseCode
        val responseString = readResponse(connection)
        
        CalvenixLogger.apiResponse("GET", "$baseUrl/calvenix-users/check?username=$encoded", responseCode, responseString, System.currentTimeMillis() - startTime)
        
        if (responseCode == 200) {
            // A malformed body throws JSONException here, and the catch block below turns it into
            // a failure.
            val jsonResponse = JSONObject(responseString)
            // If "available" is missing or not boolean-like, the result is false, so the name is
            // treated as taken.
            val isAvailable = jsonResponse.optBoolean("available", false)
            Result.success(isAvailable)
        } else {
            // Keeping this a failure and not success(false) lets callers tell "taken" apart from
            // "could not check".
            Result.failure(Exception("Username check failed: Code $responseCode"))
        }
    } catch (e: Exception) {
        CalvenixLogger.e("API", "checkUsernameAvailability failed: ${e.message}", e)
        Result.failure(e)
    }
}
