package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixMessage
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class CalvenixApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    private val json = Json {
        // Extra server fields are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    // Fetches a page of chat messages from the server and parses the JSON reply into a list of messages.
    suspend fun getMessages(
        tokenuuid: String,
        room: String,
        before: Int?,
        limit: Int
    ): Result<List<CalvenixMessage>> {
        return try {
            val response: HttpResponse = client.get("$baseUrl/messages") {
                parameter("room", room)
                // Omitted when null, so the request carries no "before" parameter.
                before?.let { parameter("before", it) }
                parameter("limit", limit)
                header("Authorization", "Bearer $tokenuuid")
            }
            // Only 200 is treated as success; any other status, 2xx included, becomes a failure.
            when (response.status.value) {
                200 -> {
                    val text = response.bodyAsText()
                    val keys = arrayOf("messages")
                    // The reply is either a bare array or an object that wraps the array
                    val list: List<CalvenixMessage> = if (text.trimStart().startsWith("[")) {
                        json.decodeFromString<List<CalvenixMessage>>(text)
                    } else {
                        val obj = json.decodeFromString<JsonObject>(text)
                        // Prefers the "messages" field; otherwise takes the first array-valued
                        // field in the object's key order.
                        val element = keys.firstNotNullOfOrNull { obj[it] }
                            ?: obj.values.firstOrNull { it is JsonArray }
                        if (element != null) {
                            json.decodeFromString<List<CalvenixMessage>>(element.toString())
                        } else {
                            emptyList()
                        }
                    }
                    Result.success(list)
                }
                else -> throw Exception("Fetch messages error: Code ${response.status.value}")
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
