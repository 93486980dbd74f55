package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixInvite
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

class CalvenixApi(private val baseUrl: String, private val json: Json, private val client: HttpClient) {
    suspend fun checkInviteCode(tokenuuid: String? = null, code: String): Result<CalvenixInvite?> {
        return try {
            val response = client.get {
                url("$baseUrl/invites")
                parameter("code", code)
                // With a null token the request goes out without an Authorization header.
                tokenuuid?.let { header("Authorization", "Bearer $it") }
            }
            // Only status 200 is read as success; any other code, 2xx included, becomes a failure
            // carrying that code.
            if (response.status.value == 200) {
                val body = response.bodyAsText()
                val invites = json.decodeFromString<List<CalvenixInvite>>(body)
                // An empty list from the server gives success with null, not a failure, so callers
                // must tell "no matching invite" apart from an error.
                Result.success(invites.firstOrNull())
            } else {
                Result.failure(Exception("Check invite error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            // Network and decoding exceptions return as a failed Result instead of propagating.
            Result.failure(e)
        }
    }

    suspend fun getInvites(tokenuuid: String? = null, profileId: Int, limit: Int = 50): Result<List<CalvenixInvite>> {
        return try {
            val response = client.get {
                url("$baseUrl/invites")
                parameter("profile_id", profileId)
                parameter("limit", limit)
                tokenuuid?.let { header("Authorization", "Bearer $it") }
            }
            if (response.status.value == 200) {
                val body = response.bodyAsText()
                Result.success(json.decodeFromString<List<CalvenixInvite>>(body))
            } else {
                Result.failure(Exception("Fetch invites error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
