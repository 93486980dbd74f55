package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixInviteResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class CalvenixApi(
    private val baseUrl: String,
    private val client: HttpClient
) {

    // ── Invite ─────────────────────────────────────────────────────────────────

    // Posts the invite fields and maps the server reply to a result; on an error status the
    // server's error description is used when the reply can be read.
    suspend fun createInvite(
        tokenuuid: String?,
        expireAfterNum: String,
        expireAfterDateTime: String? = null,
        maxUsers: Int? = null,
        contactName: String? = null,
        sendingDateTime: String? = null,
        sendingBy: String? = null,
        imageQRFileUrl: String? = null,
        profileId: Int? = null,
        contactNameMode:String? = null,
        nameMode: String? = null,
        nameCustom: String? = null,
        photoMode: String? = null,
        avatarIndex: Int? = null
    ): Result<CalvenixInviteResponse> = try {
        val response = client.post("$baseUrl/invites") {
            contentType(ContentType.Application.Json)
            // Without a token the request goes out with no Authorization header.
            if (tokenuuid != null) {
                header(HttpHeaders.Authorization, "Bearer $tokenuuid")
            }
            // Null optional fields are left out of the body rather than sent as null.
            setBody(buildMap<String, Any?> {
                put("expire_after_num", expireAfterNum)
                if (expireAfterDateTime != null) put("expire_after_date_time", expireAfterDateTime)
                // max_users is always sent, unlike the other optional fields; a null maxUsers goes
                // out as -1.
                put("max_users", maxUsers ?: -1)
                if (contactName != null) put("contact_name", contactName)
                if (sendingDateTime != null) put("sending_date_time", sendingDateTime)
                if (sendingBy != null) put("sending_by", sendingBy)
                if (imageQRFileUrl != null) put("image_qr_file_url", imageQRFileUrl)
                if (profileId != null) put("profile_id", profileId)
            if (contactNameMode != null) put("contact_name_mode", contactNameMode)
                if (nameMode != null) put("name_mode", nameMode)
                if (nameCustom != null) put("name_custom", nameCustom)
                if (photoMode != null) put("photo_mode", photoMode)
                if (avatarIndex != null) put("avatar_index", avatarIndex)
            })
        }
        // Only 200 and 201 count as success, so any other 2xx status takes the error path.
        if (response.status.value in 200..201) Result.success(response.body<CalvenixInviteResponse>())
        else {
            // The error reply is read as the same response type, and a reply that cannot be read
            // yields null, so the message falls back to the status code.
            val body = try {
                response.body<CalvenixInviteResponse>()
            } catch (e: Exception) {
                null
            }
            Result.failure(Exception(body?.errorDesc ?: "Create invite error: Code ${response.status.value}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

}
