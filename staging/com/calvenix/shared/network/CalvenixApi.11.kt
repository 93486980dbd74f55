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
import kotlinx.serialization.json.jsonPrimitive

class CalvenixApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient
) {
    suspend fun updateInviteDefaults(
        tokenuuid: String,
        nameMode: String?,
        nameCustom: String?,
        photoMode: String?,
        avatarIndex: Int?
    ): Result<Boolean> =
        try {
            val response = client.put("$baseUrl/calvenix-users") {
                contentType(ContentType.Application.Json)
                setBody(buildMap<String, Any?> {
                    put("tokenuuid", tokenuuid)
                    // Null arguments leave their keys out of the body, so only the settings passed
                    // are sent and the rest stay as they are.
                    nameMode?.let { put("invite_default_name_mode", it) }
                    nameCustom?.let { put("invite_default_name_custom", it) }
                    photoMode?.let { put("invite_default_photo_mode", it) }
                    avatarIndex?.let { put("invite_default_avatar_index", it) }
                })
            }
            if (response.status.value == 200) {
                val parsed = json.decodeFromString<JsonObject>(response.bodyAsText())
                // A 200 reply with no success field gives success(false), not a failure.
                Result.success(parsed["success"]?.jsonPrimitive?.boolean ?: false)
            } else {
                // An error body that is not JSON becomes null, and the message falls back to the
                // status code.
                val body = try { json.decodeFromString<JsonObject>(response.bodyAsText()) } catch (_: Exception) { null }
                Result.failure(Exception(body?.get("error")?.jsonPrimitive?.content ?: "Update settings failed: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            // Network errors and a bad 200 body both end up here as a failure.
            Result.failure(e)
        }

}
