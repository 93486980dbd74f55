package com.calvenix.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.content
import kotlinx.serialization.json.jsonPrimitive

class CalvenixApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient
) {
    // Sends the new username; on a non-200 reply the server's "error" text is used when readable.
    suspend fun changeUsername(tokenuuid: String, newUsername: String): Result<Boolean> {
        // Network and parse exceptions come back as Result.failure rather than being thrown.
        return try {
            val response = client.put("$baseUrl/calvenix-users") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("tokenuuid" to tokenuuid, "new_username" to newUsername))
            }
            // Only 200 counts; other 2xx codes such as 204 take the error path.
            if (response.status.value == 200) {
                val jsonResponse = json.decodeFromString<JsonObject>(response.bodyAsText())
                // A missing "success" key yields success(false), not a failure; a non-boolean
                // value throws into the outer catch.
                val success = jsonResponse["success"]?.jsonPrimitive?.boolean ?: false
                Result.success(success)
            } else {
                // An unparseable error body becomes null, so the status-code message is used
                // instead of a parse exception.
                val error = try {
                    json.decodeFromString<JsonObject>(response.bodyAsText())
                } catch (_: Exception) {
                    null
                }
                val errorMessage = error?.get("error")?.jsonPrimitive?.content
                    ?: "Update nickname failed: Code ${response.status.value}"
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
