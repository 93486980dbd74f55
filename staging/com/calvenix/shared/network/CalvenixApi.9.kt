package com.calvenix.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

class CalvenixApi(
    private val baseUrl: String,
) {
    // Posts the token and profile id to the panic-destroy endpoint and reports whether the
    // server confirmed the wipe.
    suspend fun triggerPanicDestroy(
        tokenuuid: String,
        profileId: Int
    ): Result<Boolean> {
        return try {
            val response = client.post("$baseUrl/calvenix-users/panic-destroy") {
                contentType(ContentType.Application.Json)
                setBody(
                    mapOf(
                        "tokenuuid" to tokenuuid,
                        "profileid" to profileId
                    )
                )
            }

            // Only exactly 200 counts; any other status, even another 2xx, takes the error path.
            if (response.status.value == 200) {
                val responseText = response.bodyAsText()
                val jsonObj = json.decodeFromString<kotlinx.serialization.json.JsonObject>(responseText)
                // A missing "success" key yields success(false), while a present but non-boolean
                // value throws and becomes a failure.
                val success = jsonObj["success"]?.jsonPrimitive?.boolean ?: false
                Result.success(success)
            } else {
                // A non-JSON error body falls back to the status-code message.
                val body = try {
                    json.decodeFromString<kotlinx.serialization.json.JsonObject>(response.bodyAsText())
                } catch (e: Exception) { null }
                val content = body?.get("error_desc")?.jsonPrimitive?.content
                Result.failure(Exception(content ?: "Wipe failed: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Declared before client because property initializers run top to bottom and client's setup
     * reads this instance; moving it below would leave it unset.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val client = HttpClient {
        install(ContentNegotiation) {
            json(this@CalvenixApi.json)
        }
    }
}
