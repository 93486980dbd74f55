package com.calvenix.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

class CalvenixApi {
    /**
     * Trailing slashes are stripped so request paths never contain "//".
     */
    private val baseUrl = BuildConfig.CALVENIX_API_URL.trimEnd('/')
    private val client: HttpClient
    private val json: Json

    suspend fun checkUsernameAvailability(username: String): Result<Boolean> {
        return try {
            val response = client.get("$baseUrl/calvenix-users/check") {
                parameter("username", username)
                // NO bearer.
            }

            // Only 200 counts; any other status, including other 2xx codes, becomes a failure.
            if (response.status != HttpStatusCode.OK) return Result.failure(Exception("Availability check error: Code ${response.status.value}"))

            val body = response.bodyAsText()
            val jsonObj = json.decodeFromString<JsonObject>(body)
            // A missing or null "available" field reads as taken; a non-boolean value throws and
            // ends up as a failure.
            val available = jsonObj["available"]?.jsonPrimitive?.boolean ?: false
            Result.success(available)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
