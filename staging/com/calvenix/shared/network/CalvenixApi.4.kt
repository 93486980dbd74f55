package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixAuthResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class CalvenixApi(private val client: HttpClient, private val baseUrl: String) {
    suspend fun changePassword(
        tokenuuid: String,
        currentPasswordHash: String,
        newPasswordHash: String,
        deviceType: String? = null,
        deviceUid: String? = null,
        os: String? = null,
        osVersion: String? = null
    ): Result<CalvenixAuthResponse> {
        return try {
            // baseUrl should not end in a slash, since the path already starts with one.
            val response: HttpResponse = client.post("$baseUrl/calvenix-users/change-password") {
                contentType(ContentType.Application.Json)
                // Optional device fields are only sent when present
                val params: Map<String, Any?> = buildMap {
                    put("tokenuuid", tokenuuid)
                    put("current_password_hash", currentPasswordHash)
                    put("new_password_hash", newPasswordHash)
                    if (deviceType != null) put("device_type", deviceType)
                    if (deviceUid != null) put("device_uid", deviceUid)
                    if (os != null) put("os", os)
                    if (osVersion != null) put("os_version", osVersion)
                }
                setBody(params)
            }
            // Only status 200 counts as a reply; a 200 whose success flag is false still becomes a
            // failure carrying errorDesc.
            if (response.status.value == 200) {
                val authResp = response.body<CalvenixAuthResponse>()
                if (authResp.success) Result.success(authResp)
                else Result.failure(Exception(authResp.errorDesc ?: "Failed to change password"))
            } else {
                // An error response may have no body that parses as CalvenixAuthResponse; null then
                // falls back to the status code, e.g. "Password change error: Code 401".
                val authResp = try { response.body<CalvenixAuthResponse>() } catch(e:Exception) { null }
                Result.failure(Exception(authResp?.errorDesc ?: "Password change error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            // Network and body-decoding errors come back as failures instead of being thrown.
            Result.failure(e)
        }
    }
}
