package com.calvenix.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class CalvenixApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    /**
     * Result is a failure only when the request throws. A rejecting HTTP status still yields a
     * success holding false.
     */
    suspend fun sendMessage(
        tokenuuid: String,
        room: String,
        body: String,
        messageType: String
    ): Result<Boolean> = try {
        val response: HttpResponse = client.post("$baseUrl/messages") {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $tokenuuid")
            setBody(
                buildMap<String, Any?> {
                    put("room", room)
                    put("body", body)
                    put("message_type", messageType)
                }
            )
        }
        // Only 200 and 201 count as sent. Any other status, 204 included, returns success(false)
        // rather than a failure.
        Result.success(response.status.value in 200..201)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
