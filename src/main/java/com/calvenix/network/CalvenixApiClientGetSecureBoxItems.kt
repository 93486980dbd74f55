/*
 * Fetches secure box items, optionally limited to one category, and returns them parsed through
 * parseSecureBoxItem inside a Result. The flow mirrors the contacts call: 10-second timeouts, an
 * optional bearer token, logging around the request, and any 2xx status treated as success. A
 * missing items array gives an empty list. An error body that cannot be parsed falls back to a
 * status message.
 */
package com.calvenix.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun CalvenixApiClient.getSecureBoxItems(category: String?, tokenuuid: String?): Result<List<CalvenixSecureBoxItem>> = withContext(Dispatchers.IO) {
    try {
        val startTime = System.currentTimeMillis()
        // The category is URL-encoded, so "tax forms" becomes tax+forms; a null category sends no
        // query at all.
        val urlStr = if (category != null) "$baseUrl/securebox?category=${URLEncoder.encode(category, "UTF-8")}" else "$baseUrl/securebox"
        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 10000
            readTimeout = 10000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            if (tokenuuid != null) setRequestProperty("Authorization", "Bearer $tokenuuid")
        }

        CalvenixLogger.api("GET", url.toString(), null, null)
        // Reading the status sends the request; the body is read for every status so it can be
        // logged.
        val responseCode = connection.responseCode
        val responseStr = readResponse(connection)
        CalvenixLogger.apiResponse("GET", url.toString(), responseCode, responseStr, System.currentTimeMillis() - startTime)

        if (responseCode in 200..299) {
            val json = JSONObject(responseStr)
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<CalvenixSecureBoxItem>()
            // getJSONObject throws if an entry is not an object, which turns the whole call into a
            // failure.
            for (i in 0 until arr.length()) items.add(parseSecureBoxItem(arr.getJSONObject(i)))
            Result.success(items)
        } else {
            // A body that is not JSON becomes null here instead of escaping to the outer catch.
            val json = try { JSONObject(responseStr) } catch (e: Exception) { null }
            // The failure message is the body's "error_code". The status-code message is used when
            // the body is not JSON or has no error_code.
            Result.failure(Exception(json?.optNullableString("error_code") ?: "getSecureBoxItems failed: Code $responseCode"))
        }
    } catch (e: Exception) {
        CalvenixLogger.e("API", "getSecureBoxItems failed: ${e.message}", e)
        Result.failure(e)
    }
}
