package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixAuthResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

internal class CalvenixApi(
    private val baseUrl: String = "",
    httpClient: HttpClient? = null
) {
    /**
     * Only built when no client is injected.
     */
    private val client = httpClient ?: HttpClient {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
    }

    /**
     * Authenticates the user via HTTP POST.
     */
    suspend fun loginUser(
        username: String,
        passwordHash: String,
        deviceType: String? = null,
        deviceUid: String? = null,
        os: String? = null,
        osVersion: String? = null
    ): Result<CalvenixAuthResponse> {
        return try {
            val res: HttpResponse = client.post("$baseUrl/calvenix-users/login") {
                contentType(ContentType.Application.Json)
                // Device fields left null are omitted from the body, not sent as JSON null.
                setBody(buildMap {
                    put("username", username)
                    put("password_hash", passwordHash)
                    deviceType?.let { put("device_type", it) }
                    deviceUid?.let { put("device_uid", it) }
                    os?.let { put("os", it) }
                    osVersion?.let { put("os_version", it) }
                })
            }
            
            if (res.status.value == 200) {
                val authData = res.body<CalvenixAuthResponse>()
                // A 200 can still be a rejected login; with no errorDesc it is reported as a wrong
                // password.
                if (authData.success) {
                    // The returned response always carries the username that was sent, replacing
                    // whatever the server put there.
                    Result.success(authData.copy(username = username))
                } else {
                    Result.failure(Exception(authData.errorDesc ?: "[LOG_ERR_WRONG_PW]"))
                }
            } else if (res.status.value == 401) {
                Result.failure(Exception("[LOG_ERR_WRONG_PW]"))
            } else {
                // Error bodies may not match CalvenixAuthResponse, so a parse failure falls back to a
                // message with the status code.
                val errorObj = try { res.body<CalvenixAuthResponse>() } catch (e: Exception) { null }
                Result.failure(Exception(errorObj?.errorDesc ?: "Login error: Code ${res.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
