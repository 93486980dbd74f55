/*
 * Wraps the Calvenix server's HTTP endpoints for accounts, invites, contacts and messages as
 * suspend functions that return a Kotlin Result instead of throwing. Each public method builds a
 * request against baseUrl with the shared Ktor client, checks the numeric status code and decodes
 * the reply with the shared Json configuration. Any exception thrown inside a method becomes
 * Result.failure. On error statuses most methods use the server's error_desc or error text when
 * the body parses, otherwise a message with the status code. Some endpoints carry the token in the
 * JSON body and others in an Authorization Bearer header, so callers must pass it through the
 * matching method.
 */
package com.calvenix.shared.network

import com.calvenix.android.BuildConfig
import com.calvenix.network.CalvenixAuthResponse
import com.calvenix.network.CalvenixInvite
import com.calvenix.network.CalvenixInviteResponse
import com.calvenix.shared.model.CalvenixContact
import com.calvenix.shared.model.CalvenixMessage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

/**
 * Network client for the Calvenix API.
 * The base URL is the "calvenix.api.url" system property when set, else BuildConfig.CALVENIX_API_URL.
 * Trailing slashes are stripped so request paths never contain "//".
 */
class CalvenixApi(
    private val baseUrl: String = (System.getProperty("calvenix.api.url") ?: BuildConfig.CALVENIX_API_URL).trimEnd('/'),
    httpClient: HttpClient? = null
) {
    /**
     * One Json instance serves both the ContentNegotiation plugin and the manual decodeFromString
     * calls, so body<T>() and the hand-parsed replies accept the same input. Unknown keys are
     * ignored. With coerceInputValues, a null or unknown value for a non-nullable property that
     * has a default falls back to that default. explicitNulls = false leaves null properties out
     * when encoding and lets missing nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * The plugin below is installed only on the client built here. A client passed in is used as
     * given, and setBody with maps and body<T>() then rely on whatever content negotiation that
     * client already has.
     */
    private val client = httpClient ?: HttpClient {
        install(ContentNegotiation) {
            json(json)
        }
    }

    /**
     * Posts the registration fields to /calvenix-users. A 200 or 201 reply is decoded as
     * CalvenixAuthResponse. A 409 becomes the fixed marker "[REG_ERR_TAKEN]" rather than server
     * text, so callers can match on it. Any other status falls back to the server's error_desc, or
     * to the status code.
     */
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
            // The four required keys are always written. Each optional value is added under its
            // snake_case key only when it is non-null, so an absent value never reaches the server
            // as an explicit null.
            val body = buildMap<String, Any?> {
                put("username", username)
                put("password_hash", passwordHash)
                put("contact_hash", contactHash)
                put("verification_mode", verificationMode)
                fcmToken?.let { put("fcm_token", it) }
                
                // Optional fields are only sent when present
                cryptophraseHalfHash?.let { put("cryptophrase_half_hash", it) }
                cryptophraseHashFull?.let { put("cryptophrase_hash_full", it) }
                verifyEncryptHash?.let { put("verify_encrypt_hash", it) }
                deviceType?.let { put("device_type", it) }
                deviceUid?.let { put("device_uid", it) }
                os?.let { put("os", it) }
                osVersion?.let { put("os_version", it) }
            }

            // The map is serialized to JSON by the ContentNegotiation converter because the
            // content type is set to application/json.
            val response = client.post("$baseUrl/calvenix-users") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }

            when (response.status.value) {
                in 200..201 -> Result.success(response.body<CalvenixAuthResponse>())
                409 -> Result.failure(Exception("[REG_ERR_TAKEN]"))
                else -> {
                    // A reply that is not a CalvenixAuthResponse yields null here instead of a
                    // second exception. For example, a 500 with an HTML body gives "Registration
                    // error: Code 500".
                    val error = try { response.body<CalvenixAuthResponse>() } catch(e: Exception) { null }
                    Result.failure(Exception(error?.error_desc ?: "Registration error: Code ${response.status.value}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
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
        // The bracketed marker "[LOG_ERR_WRONG_PW]" comes back both for a 401 and for a 200 with
        // success false and no error_desc, so callers see a single wrong-password code.
        return try {
            // Only the username and password hash are required. The device fields are added when
            // non-null, as in registerUser.
            val res: HttpResponse = client.post("$baseUrl/calvenix-users/login") {
                contentType(ContentType.Application.Json)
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
                // A 200 can still be a rejected login; with no error_desc it is reported as a wrong
                // password.
                if (authData.success) {
                    // The returned response carries the username that was submitted, which
                    // replaces whatever the server put in that field.
                    Result.success(authData.copy(username = username))
                } else {
                    Result.failure(Exception(authData.error_desc ?: "[LOG_ERR_WRONG_PW]"))
                }
            } else if (res.status.value == 401) {
                Result.failure(Exception("[LOG_ERR_WRONG_PW]"))
            } else {
                // Error bodies may not match CalvenixAuthResponse, so a parse failure falls back to a
                // message with the status code.
                val errorObj = try { res.body<CalvenixAuthResponse>() } catch (e: Exception) { null }
                Result.failure(Exception(errorObj?.error_desc ?: "Login error: Code ${res.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Checks a session token by sending it in the JSON body under "tokenuuid", not as a bearer
     * header. A 200 counts as valid only when its success flag is true.
     */
    suspend fun verifyToken(tokenuuid: String): Result<CalvenixAuthResponse> {
        return try {
            val response = client.post(this.baseUrl + "/calvenix-users/verify-token") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("tokenuuid" to tokenuuid))
            }
            if (response.status.value == 200) {
                val result = response.body<CalvenixAuthResponse>()
                // A 200 with success false is still a failure, using error_desc or the fixed
                // expired-token text.
                if (result.success) Result.success(result)
                else Result.failure(Exception(result.error_desc ?: "Invalid or expired token"))
            } else {
                // The error body may be missing or unparsable; fall back to the status code then.
                val body = try {
                    response.body<CalvenixAuthResponse>()
                } catch (e: Exception) {
                    null
                }
                Result.failure(Exception(body?.error_desc ?: "Token verification error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends the token together with the current and new password hashes in one JSON body to
     * /calvenix-users/change-password. On success it returns the server's CalvenixAuthResponse
     * unchanged, with no username copied in as loginUser does.
     */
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
            // failure carrying error_desc.
            if (response.status.value == 200) {
                val authResp = response.body<CalvenixAuthResponse>()
                if (authResp.success) Result.success(authResp)
                else Result.failure(Exception(authResp.error_desc ?: "Failed to change password"))
            } else {
                // An error response may have no body that parses as CalvenixAuthResponse; null then
                // falls back to the status code, e.g. "Password change error: Code 401".
                val authResp = try { response.body<CalvenixAuthResponse>() } catch(e:Exception) { null }
                Result.failure(Exception(authResp?.error_desc ?: "Password change error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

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
        // Unlike the account endpoints, invites carry the token as an Authorization Bearer header.
        // With a null token the request is sent with no Authorization header at all.
        val response = client.post("$baseUrl/invites") {
            contentType(ContentType.Application.Json)
            if (tokenuuid != null) {
                header(HttpHeaders.Authorization, "Bearer $tokenuuid")
            }
            // buildJsonObject produces a JsonObject that is sent as built. expire_after_num is
            // always present and every other field except max_users appears only when non-null.
            setBody(buildJsonObject {
                put("expire_after_num", expireAfterNum)
                if (expireAfterDateTime != null) put("expire_after_date_time", expireAfterDateTime)
                // max_users is always written. For example, maxUsers = null sends "max_users": -1,
                // while maxUsers = 5 sends 5.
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
        // Both 200 and 201 count as success here, whereas updateInvite accepts only 200.
        if (response.status.value in 200..201) Result.success(response.body<CalvenixInviteResponse>())
        else {
            val body = try {
                response.body<CalvenixInviteResponse>()
            } catch (e: Exception) {
                null
            }
            Result.failure(Exception(body?.error_desc ?: "Create invite error: Code ${response.status.value}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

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
            // Uses the same /invites path as createInvite but with PUT, and the invite is
            // identified by "id" in the body. Unlike createInvite, a null maxUsers omits max_users
            // entirely instead of sending -1.
            val response = client.put("$baseUrl/invites") {
                contentType(ContentType.Application.Json)
                tokenuuid?.let { header("Authorization", "Bearer $it") }
                setBody(buildJsonObject {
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
            // Only status 200 is success, so a 201 or 204 reply takes the error branch.
            if (response.status.value == 200) {
                Result.success(response.body<CalvenixInviteResponse>())
            } else {
                val errBody = try {
                    response.body<CalvenixInviteResponse>()
                } catch (e: Exception) {
                    null
                }
                // For example, a 404 whose body has no error_desc gives "Update invite error: Code
                // 404".
                Result.failure(Exception(errBody?.error_desc ?: "Update invite error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Looks an invite up by code with GET /invites?code=…, with an optional bearer header. The
     * reply must be a bare JSON array. Its first element is returned, and an empty array gives
     * Result.success(null), so "not found" is a success with a null value rather than a failure.
     */
    suspend fun checkInviteCode(tokenuuid: String? = null, code: String): Result<CalvenixInvite?> {
        return try {
            val response = client.get {
                url("$baseUrl/invites")
                parameter("code", code)
                tokenuuid?.let { header("Authorization", "Bearer $it") }
            }
            if (response.status.value == 200) {
                val body = response.bodyAsText()
                // The text is decoded by hand with the class's Json, not body<T>(). An
                // object-shaped reply fails to decode here and the exception becomes
                // Result.failure.
                val invites = json.decodeFromString<List<CalvenixInvite>>(body)
                Result.success(invites.firstOrNull())
            } else {
                // The error message holds only the status code; any server error text is not read.
                Result.failure(Exception("Check invite error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Lists a profile's invites through the profile_id and limit query parameters, where limit
     * defaults to 50. The reply must be a bare JSON array, unlike getContacts and getMessages,
     * which also accept a wrapping object.
     */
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

    /**
     * Unauthenticated GET to /calvenix-users/check?username=…, which reads the boolean "available"
     * from the reply object.
     */
    suspend fun checkUsernameAvailability(username: String): Result<Boolean> {
        return try {
            val response = client.get("$baseUrl/calvenix-users/check") {
                parameter("username", username)
                // NO bearer.
            }

            // The early return sits inside the try, so only the status check bypasses the catch.
            // Parsing errors below still become Result.failure.
            if (response.status != HttpStatusCode.OK) return Result.failure(Exception("Availability check error: Code ${response.status.value}"))

            val body = response.bodyAsText()
            val jsonObj = json.decodeFromString<JsonObject>(body)
            // A missing "available" key counts as unavailable (false). A value that is not a
            // boolean literal, such as a string or JSON null, makes .boolean throw, which becomes
            // a failure.
            val available = jsonObj["available"]?.jsonPrimitive?.boolean ?: false
            Result.success(available)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Posts the token and profile id to the panic-destroy endpoint and reports whether the
    // server confirmed the wipe.
    suspend fun triggerPanicDestroy(
        tokenuuid: String,
        profileId: Int
    ): Result<Boolean> {
        // A 200 gives Result.success(false) unless the reply holds "success": true. Callers must
        // check the boolean itself, not only isSuccess. The profile id is sent under the key
        // "profileid" as written.
        return try {
            val response = client.post("$baseUrl/calvenix-users/panic-destroy") {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("tokenuuid", tokenuuid)
                        put("profileid", profileId)
                    }
                )
            }

            if (response.status.value == 200) {
                val responseText = response.bodyAsText()
                val jsonObj = json.decodeFromString<kotlinx.serialization.json.JsonObject>(responseText)
                val success = jsonObj["success"]?.jsonPrimitive?.boolean ?: false
                Result.success(success)
            } else {
                // The error reply is read as a generic JsonObject and its error_desc is taken as
                // plain text. If the body is not a JSON object, the message falls back to the
                // status code.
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

    // Sends the new username; on a non-200 reply the server's "error" text is used when readable.
    suspend fun changeUsername(tokenuuid: String, newUsername: String): Result<Boolean> {
        // PUT to /calvenix-users with the token and new username in the body. As with
        // panic-destroy, a 200 can still carry success false. Unlike most other methods, the error
        // branch reads the "error" key, not "error_desc".
        return try {
            val response = client.put("$baseUrl/calvenix-users") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("tokenuuid" to tokenuuid, "new_username" to newUsername))
            }
            if (response.status.value == 200) {
                val jsonResponse = json.decodeFromString<JsonObject>(response.bodyAsText())
                val success = jsonResponse["success"]?.jsonPrimitive?.boolean ?: false
                Result.success(success)
            } else {
                val error = try {
                    json.decodeFromString<JsonObject>(response.bodyAsText())
                } catch (_: Exception) {
                    null
                }
                val errorMessage = error?.get("error")?.jsonPrimitive?.content
                    ?: "Update nickname failed: Code ${response.status.value}"
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Shares the PUT /calvenix-users endpoint with changeUsername but sends the invite_default_*
     * keys instead of new_username. Any argument passed as null is left out of the body. Success
     * and error handling match changeUsername, including the "error" key.
     */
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
                setBody(buildJsonObject {
                    put("tokenuuid", tokenuuid)
                    nameMode?.let { put("invite_default_name_mode", it) }
                    nameCustom?.let { put("invite_default_name_custom", it) }
                    photoMode?.let { put("invite_default_photo_mode", it) }
                    avatarIndex?.let { put("invite_default_avatar_index", it) }
                })
            }
            if (response.status.value == 200) {
                val parsed = json.decodeFromString<JsonObject>(response.bodyAsText())
                Result.success(parsed["success"]?.jsonPrimitive?.boolean ?: false)
            } else {
                val body = try { json.decodeFromString<JsonObject>(response.bodyAsText()) } catch (_: Exception) { null }
                Result.failure(Exception(body?.get("error")?.jsonPrimitive?.content ?: "Update settings failed: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Decode a list from a response body that can be shaped several ways: a bare JSON
     * array, an object holding the list under one of [keys], or an object with some
     * other array-valued entry. Any other object decodes to an empty list.
     */
    private inline fun <reified T> decodeList(text: String, vararg keys: String): List<T> {
        // Leading whitespace is skipped before the "[" test, so a pretty-printed bare array still
        // takes the fast path. Reified T is needed so serializer<T>() can be resolved at each
        // inlined call site.
        if (text.trimStart().startsWith("[")) {
            return json.decodeFromString(ListSerializer(serializer<T>()), text)
        }
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        // Keys are tried in the order given, and the first one present wins even if its value is
        // not an array. In that case the decode below throws and the calling method reports a
        // failure.
        for (k in keys) {
            val el = obj[k]
            // toString() turns the JsonElement back into JSON text so it can be decoded with the
            // list serializer. For example, {"contacts":[{…}]} with key "contacts" decodes the
            // inner array.
            if (el != null) return json.decodeFromString(ListSerializer(serializer<T>()), el.toString())
        }
        // No known key: take the first entry whose value is an array.
        obj.values.firstOrNull { it is JsonArray }?.let {
            return json.decodeFromString(ListSerializer(serializer<T>()), it.toString())
        }
        return emptyList()
    }

    /**
     * Contacts of one profile, fetched with `GET /contacts?profile_id=N` and the bearer
     * token [tokenuuid].
     */
    suspend fun getContacts(tokenuuid: String, profileId: Int): Result<List<CalvenixContact>> {
        // The token is always sent as a bearer header here; it is not optional as it is for
        // invites. A 200 reply may be a bare array, an object with "contacts", or any object
        // holding an array.
        return try {
            val response = client.get {
                url("$baseUrl/contacts")
                parameter("profile_id", profileId)
                header("Authorization", "Bearer $tokenuuid")
            }
            if (response.status.value == 200) {
                val text = response.bodyAsText()
                val list = decodeList<CalvenixContact>(text, "contacts")
                Result.success(list)
            } else {
                Result.failure(Exception("Fetch contacts error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Fetches a page of chat messages from the server and parses the JSON reply into a list of messages.
    suspend fun getMessages(
        tokenuuid: String,
        room: String,
        before: Int?,
        limit: Int
    ): Result<List<CalvenixMessage>> {
        return try {
            // Fetches one page of messages: room and limit are always sent, and before is omitted
            // when null. The reply shapes accepted are the same as decodeList with the key
            // "messages", written out inline.
            val response: HttpResponse = client.get("$baseUrl/messages") {
                parameter("room", room)
                before?.let { parameter("before", it) }
                parameter("limit", limit)
                header("Authorization", "Bearer $tokenuuid")
            }
            // Non-200 statuses are thrown inside the try and caught below, so they reach the
            // caller as Result.failure with the status code.
            when (response.status.value) {
                200 -> {
                    val text = response.bodyAsText()
                    val keys = arrayOf("messages")
                    // The reply is either a bare array or an object that wraps the array
                    val list: List<CalvenixMessage> = if (text.trimStart().startsWith("[")) {
                        json.decodeFromString<List<CalvenixMessage>>(text)
                    } else {
                        val obj = json.decodeFromString<JsonObject>(text)
                        // firstNotNullOfOrNull returns the value of the first listed key present
                        // in the object. Only when none is present does the search fall back to
                        // the first array-valued entry.
                        val element = keys.firstNotNullOfOrNull { obj[it] }
                            ?: obj.values.firstOrNull { it is JsonArray }
                        if (element != null) {
                            json.decodeFromString<List<CalvenixMessage>>(element.toString())
                        } else {
                            emptyList()
                        }
                    }
                    Result.success(list)
                }
                else -> throw Exception("Fetch messages error: Code ${response.status.value}")
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Posts the room, body and message_type as a JSON map with a bearer header. The status is
     * never turned into a failure: 200 or 201 gives Result.success(true), and any other code, for
     * example 403, gives Result.success(false). Only exceptions produce Result.failure, and the
     * reply body is never read.
     */
    suspend fun sendMessage(
        tokenuuid: String,
        room: String,
        body: String,
        messageType: String
    ): Result<Boolean> = try {
        val response: HttpResponse = client.post("$baseUrl/messages") {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $tokenuuid")
            setBody(
                buildMap<String, Any?> {
                    put("room", room)
                    put("body", body)
                    put("message_type", messageType)
                }
            )
        }
        Result.success(response.status.value in 200..201)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
