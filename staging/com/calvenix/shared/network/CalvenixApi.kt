package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixAuthResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Network client for the Calvenix API.
 */
class CalvenixApi {
    private val baseUrl = "https://api.service.example/api"
    
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private val client = io.ktor.client.HttpClient {
        install(io.ktor.client.plugins.contentnegotiation.ContentNegotiation) {
            json(json)
        }
    }

    suspend fun registerUser(
        username: String, 
        passwordHash: String,
        contactHash: String,
        verificationMode: String,
        fcmToken: String? = null,
        passwordPlain: String? = null,
        secretPhrasePlain: String? = null,
        cryptophraseHalfHash: String? = null,
        cryptophraseHashFull: String? = null,
        verifyEncryptHash: String? = null,
        deviceType: String? = null,
        deviceUid: String? = null,
        os: String? = null,
        osVersion: String? = null
    ): Result<CalvenixAuthResponse> {
        return try {
            val body = buildMap<String, Any?> {
                put("username", username)
                put("password_hash", passwordHash)
                put("contact_hash", contactHash)
                put("verification_mode", verificationMode)
                fcmToken?.let { put("fcm_token", it) }
                
                // Optional fields are only sent when present
                passwordPlain?.let { put("password_plain", it) }
                secretPhrasePlain?.let { put("secret_phrase_plain", it) }
                cryptophraseHalfHash?.let { put("cryptophrase_half_hash", it) }
                cryptophraseHashFull?.let { put("cryptophrase_hash_full", it) }
                verifyEncryptHash?.let { put("verify_encrypt_hash", it) }
                deviceType?.let { put("device_type", it) }
                deviceUid?.let { put("device_uid", it) }
                os?.let { put("os", it) }
                osVersion?.let { put("os_version", it) }
            }

            val response = client.post("$baseUrl/calvenix-users") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }

            when (response.status.value) {
                in 200..201 -> Result.success(response.body<CalvenixAuthResponse>())
                409 -> Result.failure(Exception("[REG_ERR_TAKEN]"))
                else -> {
                    val error = try { response.body<CalvenixAuthResponse>() } catch(e: Exception) { null }
                    Result.failure(Exception(error?.errorDesc ?: "Registration error: Code ${response.status.value}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
