package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixInviteResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class CalvenixApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {

    // Sends only the fields that are set; on a non-200 reply the server's error
    // description is used when the body can be read, otherwise the status code.
    suspend fun updateInvite(
        tokenuuid: String?,
        id: Int,
        expireAfterNum: String?,
        expireAfterDateTime: String?,
        maxUsers: Int?,
        status: String?,
        contactNameMode: String?,
        contactName: String?,
        nameMode: String?,
        nameCustom: String?,
        photoMode: String?,
        avatarIndex: Int?,
    ): Result<CalvenixInviteResponse> {
        return try {
            val response = client.put("$baseUrl/invites") {
                contentType(ContentType.Application.Json)
                // With a null token the request is still sent, just without an Authorization
                // header.
                tokenuuid?.let { header("Authorization", "Bearer $it") }
                // A null argument leaves its key out of the body rather than sending JSON null.
                // "id" is always present.
                setBody(buildMap<String, Any?> {
                    put("id", id)
                    expireAfterNum?.let { put("expire_after_num", it) }
                    expireAfterDateTime?.let { put("expire_after_date_time", it) }
                    maxUsers?.let { put("max_users", it) }
                    status?.let { put("status", it) }
                    contactNameMode?.let { put("contact_name_mode", it) }
                    contactName?.let { put("contact_name", it) }
                    nameMode?.let { put("name_mode", it) }
                    nameCustom?.let { put("name_custom", it) }
                    photoMode?.let { put("photo_mode", it) }
                    avatarIndex?.let { put("avatar_index", it) }
                })
            }
            // Only exactly 200 counts as success, so other 2xx codes such as 201 or 204 take the
            // failure path.
            if (response.status.value == 200) {
                Result.success(response.body<CalvenixInviteResponse>())
            } else {
                // The error reply is read as the same response type, and a parse failure is
                // swallowed so the status-code message can stand in.
                val errBody = try {
                    response.body<CalvenixInviteResponse>()
                } catch (e: Exception) {
                    null
                }
                // For example, a 404 whose body has no errorDesc gives "Update invite error: Code
                // 404".
                Result.failure(Exception(errBody?.errorDesc ?: "Update invite error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            // Transport and decoding exceptions come back as a failed Result instead of being
            // thrown to the caller.
            Result.failure(e)
        }
    }
}
