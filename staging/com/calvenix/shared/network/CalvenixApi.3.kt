package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixAuthResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class CalvenixApi(private val baseUrl: String, private val client: HttpClient) {

    suspend fun verifyToken(tokenuuid: String): Result<CalvenixAuthResponse> {
        return try {
            val response = client.post(this.baseUrl + "/calvenix-users/verify-token") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("tokenuuid" to tokenuuid))
            }
            // Only status exactly 200 is parsed as a result; any other code, including other 2xx,
            // takes the error branch.
            if (response.status.value == 200) {
                val result = response.body<CalvenixAuthResponse>()
                // A 200 reply can still report failure through its success flag.
                if (result.success) Result.success(result)
                else Result.failure(Exception(result.errorDesc ?: "Invalid or expired token"))
            } else {
                // The error body may be missing or unparsable; fall back to the status code then.
                val body = try {
                    response.body<CalvenixAuthResponse>()
                } catch (e: Exception) {
                    null
                }
                Result.failure(Exception(body?.errorDesc ?: "Token verification error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            // Network and parse errors become a failure result instead of being thrown.
            Result.failure(e)
        }
    }
}
