/*
 * Fetches one page of contacts on the IO dispatcher and returns the parsed page, or the reason it
 * failed, inside a Result. The request is built from the paging arguments and sent with an
 * optional bearer token. It is logged before and after, and only a 2xx status leads to each
 * element of the "contacts" array being parsed through parseCalvenixContact. Any thrown exception,
 * including a missing "contacts" key or a malformed success body, is logged and returned as a
 * failure rather than rethrown.
 */
package com.calvenix.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CalvenixApiClient.getContacts(
    profileId: Int?,
    limit: Int,
    offset: Int,
    tokenuuid: String?
): Result<CalvenixContactsResponse> = withContext(Dispatchers.IO) {
    try {
        val startTime = System.currentTimeMillis()
        // With profileId 7, limit 20 and offset 40 the query is profile_id=7&limit=20&offset=40; a
        // null profileId drops that parameter and sends only the paging values.
        val urlStr = if (profileId != null) {
            "$baseUrl/contacts?profile_id=$profileId&limit=$limit&offset=$offset"
        } else {
            "$baseUrl/contacts?limit=$limit&offset=$offset"
        }
        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 10000
            readTimeout = 10000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            // A null token sends the request with no Authorization header at all.
            if (tokenuuid != null) {
                setRequestProperty("Authorization", "Bearer $tokenuuid")
            }
        }

        CalvenixLogger.api("GET", url.toString(), null, null)

        // Reading responseCode performs the request, so the timeouts and headers above must
        // already be set by this point.
        val responseCode = connection.responseCode
        val responseStr = readResponse(connection)

        CalvenixLogger.apiResponse("GET", url.toString(), responseCode, responseStr, System.currentTimeMillis() - startTime)

        if (responseCode in 200..299) {
            val json = JSONObject(responseStr)
            // getJSONArray throws when "contacts" is absent, and the outer catch turns that into a
            // failure even though the status was successful.
            val contactsArr = json.getJSONArray("contacts")
            val contactsList = mutableListOf<CalvenixContact>()
            for (i in 0 until contactsArr.length()) {
                contactsList.add(parseCalvenixContact(contactsArr.getJSONObject(i)))
            }
            // A body without hasMore or total still succeeds, reporting false and 0.
            val hasMore = json.optBoolean("hasMore", false)
            val total = json.optInt("total", 0)

            Result.success(CalvenixContactsResponse(contactsList, hasMore, total))
        } else {
            // Error body may not be JSON
            val errJson = try {
                JSONObject(responseStr)
            } catch (e: Exception) {
                null
            }
            // The status-code message is used when the body is not a JSON object or has no error_desc.
            Result.failure(Exception(errJson?.optNullableString("error_desc") ?: "Failed to fetch contacts: Code $responseCode"))
        }
    } catch (e: Exception) {
        CalvenixLogger.e("API", "getContacts failed: ${e.message}", e)
        Result.failure(e)
    }
}
