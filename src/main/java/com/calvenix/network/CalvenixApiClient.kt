/*
 * Wraps the backend's HTTP API for accounts, invites, contacts, messages, files and SecureBox
 * items, and hands each answer back as a Kotlin Result. Some calls are forwarded to the shared
 * CalvenixApi client. Others go through the private send helper, which opens an HttpURLConnection
 * on the IO dispatcher, posts an optional JSON body and decides success from the status and the
 * JSON answer. A few requests live in helper classes that take this client and reuse its baseUrl,
 * readResponse and optNullableString. send and the helpers read baseUrl on every request, while
 * the lazy api property reads it once, on first use, and keeps that value.
 */
package com.calvenix.network

import com.calvenix.shared.network.CalvenixApi
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client per le API del backend.
 */
class CalvenixApiClient(private val context: android.content.Context? = null) {

    /**
     * Value holder that pairs a maximum request count with a window length in milliseconds and a
     * free type string.
     */
    public data class RateLimit(
        val maxRequests: Int,
        val windowMs: Long,
        val type: String
    )

    /**
     * Each base URL is joined directly to paths that begin with "/", so a trailing slash here
     * would put a double slash in every request URL.
     */
    private val baseUrlProd = "https://backend.example"
    private val baseUrlDev = "https://backend.example"
    /**
     * Evaluated on each access; the "calvenix.api.url" system property, when set, wins; otherwise
     * debug builds or CALVENIX_ENV_DEV select the dev URL.
     */
    val baseUrl: String get() {
        // Both flags are BuildConfig constants, so at run time only the system property can send
        // requests to another host.
        val envDev = com.calvenix.android.BuildConfig.CALVENIX_ENV_DEV
        return System.getProperty("calvenix.api.url")
            ?: if (com.calvenix.android.BuildConfig.DEBUG || envDev) baseUrlDev else baseUrlProd
    }
    /**
     * Built only when a Context was given; with the default null context it stays null.
     */
    private val sessionManager = context?.let { CalvenixSecureSessionManager(it) }


    /**
     * Costruisce l'URL per la foto del profilo di un amico.
     */
    fun getAvatarUrl(identifier: String?): String {
        // Null, empty or whitespace-only input gives an empty string instead of a URL.
        if (identifier.isNullOrBlank()) return ""
        // A value beginning with "http" is returned as it is. A value beginning with "/" is taken
        // as a server path, so "/a/b.png" becomes baseUrl followed by "/a/b.png".
        if (identifier.startsWith("http") || identifier.startsWith("/")) {
            return if (identifier.startsWith("http")) identifier else "$baseUrl$identifier"
        }
        // Anything else is treated as a bare name, so "42" becomes
        // "{baseUrl}/assets/profile_photos/42.png".
        return "$baseUrl/assets/profile_photos/$identifier.png"
    }

    /**
     * A status of 400 or above is read from errorStream and every other status from inputStream.
     * When the chosen stream is null the result is "{}", so callers always get text that parses as
     * an empty JSON object. Reading responseCode here also sends the request if it has not been
     * sent yet.
     */
    internal fun readResponse(connection: HttpURLConnection): String {
        val isError = connection.responseCode >= 400
        val stream = if (isError) connection.errorStream else connection.inputStream
        return stream?.bufferedReader()?.use { it.readText() } ?: "{}"
    }

    /**
     * Returns null both when the key is missing and when it holds JSON null, so a JSON null never
     * comes back as a string; the revoke helper uses it to read error_desc.
     */
    internal fun optNullableString(json: JSONObject, name: String): String? {
        return if (!json.has(name) || json.isNull(name)) null else json.optString(name)
    }

    /**
     * Property initializers run top to bottom, so this service is handed a client that is still
     * being built. If it touches the client during its own construction, only members declared
     * above this line, or lazy ones, are ready.
     */
    val activityService = CalvenixApiClientActivityService(this)

    val sessionService = CalvenixApiClientSessionService(this)

    private val avatarService = CalvenixApiClientAvatarService(this)

    // The calls that the shared ktor client already makes go through it, on this client's base URL.
    private val api by lazy { CalvenixApi(baseUrl) }

    /**
     * Sends one request with an optional JSON body and bearer token and reads the JSON answer.
     * By default a 2xx status whose "success" is not false succeeds; anything else fails with the
     * body's error_desc, or with the status code when there is none.
     */
    private suspend fun send(
        method: String,
        path: String,
        token: String?,
        body: JSONObject? = null,
        accept: (Int, JSONObject) -> Boolean = { code, json -> code in 200..299 && json.optBoolean("success", true) }
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            // Start time for the duration passed to apiResponse once the answer has been read.
            val startTime = System.currentTimeMillis()
            // The path is appended unencoded, so callers must encode query values themselves, as
            // getMessages does with enc.
            val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
            connection.apply {
                // Connect and read each get 10 seconds; a timeout throws and ends in the catch
                // below as a failure.
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                // With a null token no Authorization header is sent; several calls pass null and
                // put tokenuuid in the JSON body instead.
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            CalvenixLogger.api(method, "$baseUrl$path", null, body?.toString())
            // doOutput and Content-Type are set only when there is a body, so GET and DELETE calls
            // send none. The body is written as UTF-8, the default of Kotlin's toByteArray.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode completes the exchange, and it has to come before readResponse,
            // which chooses the stream by this code.
            val responseCode = connection.responseCode
            val responseStr = readResponse(connection)
            CalvenixLogger.apiResponse(method, "$baseUrl$path", responseCode, responseStr, System.currentTimeMillis() - startTime)
            // A blank answer counts as an empty object. Text that is not JSON, such as an HTML
            // error page, leaves json null and always fails.
            val json = try { JSONObject(responseStr.ifBlank { "{}" }) } catch (e: Exception) { null }
            // Examples under the default rule: 200 with {} succeeds because success defaults to
            // true; 200 with {"success":false,"error_desc":"x"} fails with "x"; 502 with an HTML
            // body fails with "PUT /contacts failed: Code 502".
            if (json != null && accept(responseCode, json)) Result.success(json)
            else Result.failure(Exception(json?.optNullableString("error_desc") ?: "$method $path failed: Code $responseCode"))
        } catch (e: Exception) {
            // Connection errors, timeouts and anything thrown by accept land here and become a
            // failure that carries the original exception.
            CalvenixLogger.e("API", "$method $path failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Form encoding: a space becomes "+" and non-ASCII characters become UTF-8 percent escapes, so
     * "a b" gives "a+b".
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    // ── Account ───────────────────────────────────────────────────────────────

    suspend fun registerUser(
        username: String,
        password: String,
        contactHash: String,
        profileType: String,
        deviceToken: String? = null,
        devicePassword: String? = null,
        cryptoPhrase: String? = null,
        cryptoPhraseHash512: String? = null,
        cryptoPhraseEncryptHash512: String? = null,
        source: String? = null,
        deviceUid: String? = null,
        deviceModel: String? = null,
        osVersion: String? = null
    ): Result<CalvenixAuthResponse> = api.registerUser(
        username, password, contactHash, profileType,
        fcmToken = deviceToken,
        passwordPlain = devicePassword,
        secretPhrasePlain = cryptoPhrase,
        cryptophraseHalfHash = cryptoPhraseHash512,
        verifyEncryptHash = cryptoPhraseEncryptHash512,
        deviceType = source,
        deviceUid = deviceUid,
        os = deviceModel,
        osVersion = osVersion
    )

    suspend fun loginUser(
        username: String,
        password: String,
        devicetype: String? = null,
        deviceuid: String? = null,
        devicedescription: String? = null,
        osversion: String? = null,
        devicetoken: String? = null
    ): Result<CalvenixAuthResponse> = api.loginUser(username, password, devicetype, deviceuid, devicedescription, osversion)

    suspend fun verifyToken(tokenuuid: String, fcmToken: String? = null): Result<CalvenixAuthResponse> =
        api.verifyToken(tokenuuid)

    /** The verify hash the server keeps for the account's crypto phrase; null when it has none. */
    suspend fun getVerifyHash(username: String, passwordHash: String): Result<String?> =
        send("POST", "/calvenix-users/verify-hash", null,
            JSONObject().put("username", username).put("password_hash", passwordHash))
            .map { it.optNullableString("verify_encrypt_hash") }

    /**
     * Runs checkUsernameAvailabilityRequest on the IO dispatcher and returns its result unchanged.
     */
    suspend fun checkUsernameAvailability(username: String): Result<Boolean> =
        withContext(Dispatchers.IO) { checkUsernameAvailabilityRequest(username) }

    suspend fun changePassword(tokenuuid: String, currentPasswordHash: String, newPasswordHash: String, deviceType: String? = null): Result<CalvenixAuthResponse> =
        api.changePassword(tokenuuid, currentPasswordHash, newPasswordHash, deviceType)

    suspend fun changeUsername(tokenuuid: String, newUsername: String): Result<Boolean> =
        api.changeUsername(tokenuuid, newUsername)

    /**
     * No bearer token is sent: tokenuuid and the password argument travel in the body, the latter
     * under the key password_hash, and any successful answer maps to true.
     */
    suspend fun deleteAccount(tokenuuid: String, password: String): Result<Boolean> =
        send("POST", "/calvenix-users/delete-account", null,
            JSONObject().put("tokenuuid", tokenuuid).put("password_hash", password)).map { true }

    suspend fun triggerPanicDestroy(tokenuuid: String, profileId: Int): Result<Boolean> =
        api.triggerPanicDestroy(tokenuuid, profileId)

    /**
     * Sends all four protector flags in every call, so this method cannot change just one of them.
     */
    suspend fun updateProtectorSettings(tokenuuid: String, clearPhotos: Boolean, clearDocs: Boolean, disableLinks: Boolean, screenCapture: Boolean): Result<Boolean> =
        send("PUT", "/calvenix-users", null, JSONObject().put("tokenuuid", tokenuuid)
            .put("protector_clear_meta_data_photos", clearPhotos)
            .put("protector_clear_meta_data_documents", clearDocs)
            .put("protector_deactivate_url", disableLinks)
            .put("protector_screen_capture_protection", screenCapture)).map { true }

    /**
     * The shared client takes the custom name before the photo settings, so the arguments are
     * passed in a different order than this method declares them.
     */
    suspend fun updateInviteDefaults(tokenuuid: String, nameMode: String? = null, photoMode: String? = null, photoAvatarIndex: Int? = null, nameCustom: String? = null): Result<Boolean> =
        api.updateInviteDefaults(tokenuuid, nameMode, nameCustom, photoMode, photoAvatarIndex)

    /**
     * configured is false when absent, and every other field is null when it is missing or JSON
     * null.
     */
    suspend fun getSupportInfo(tokenuuid: String?): Result<CalvenixSupportInfo> =
        send("GET", "/support", tokenuuid).map {
            CalvenixSupportInfo(it.optBoolean("configured", false), it.optNullableString("inviteCode"),
                it.optNullableInt("profileId"), it.optNullableString("displayName"), it.optNullableString("email"))
        }

    /**
     * Delegates to a helper that sends its own DELETE with 3-second timeouts and a stricter
     * success rule than send.
     */
    suspend fun revokeDevice(tokenuuid: String, deviceId: String): Result<Boolean> =
        CalvenixApiClientRevokeDevice(tokenuuid, deviceId, this)()

    // ── Invites ───────────────────────────────────────────────────────────────

    suspend fun createInvite(
        tokenuuid: String?,
        expiresDays: String,
        maxUsers: Int? = null,
        contactName: String? = null,
        pid: Int? = null,
        contactNameMode: String? = null,
        nameMode: String? = null,
        nameCustom: String? = null,
        photoMode: String? = null,
        avatarIndex: Int? = null
    ): Result<CalvenixInviteResponse> = api.createInvite(
        tokenuuid, expiresDays, maxUsers = maxUsers, contactName = contactName, profileId = pid,
        contactNameMode = contactNameMode, nameMode = nameMode, nameCustom = nameCustom,
        photoMode = photoMode, avatarIndex = avatarIndex
    )

    /**
     * Only expiry, user limit and status are forwarded; every other field is passed as null,
     * including the fourth argument.
     */
    suspend fun updateInvite(tokenuuid: String?, inviteId: Int, expiresDays: String? = null, maxUsers: Int? = null, status: String? = null): Result<CalvenixInviteResponse> =
        api.updateInvite(tokenuuid, inviteId, expiresDays, null, maxUsers, status, null, null, null, null, null, null)

    /**
     * Makes the same call as the short overload, but with status fixed to null and the contact,
     * name and photo settings forwarded.
     */
    suspend fun updateInvite(
        tokenuuid: String?,
        inviteid: Int,
        expiresDays: String?,
        maxUsers: Int?,
        contactNameMode: String?,
        contactName: String?,
        nameMode: String?,
        nameCustom: String?,
        photoMode: String?,
        avatarIndex: Int?
    ): Result<CalvenixInviteResponse> = api.updateInvite(
        tokenuuid, inviteid, expiresDays, null, maxUsers, null,
        contactNameMode, contactName, nameMode, nameCustom, photoMode, avatarIndex
    )

    /**
     * The page size defaults to 50 invites.
     */
    suspend fun getInvites(tokenuuid: String?, profileId: Int, limit: Int = 50): Result<List<CalvenixInvite>> =
        api.getInvites(tokenuuid, profileId, limit)

    /**
     * Runs checkInviteCodeRequest on the IO dispatcher.
     */
    suspend fun checkInviteCode(code: String, tokenuuid: String?): Result<CalvenixInvite?> =
        withContext(Dispatchers.IO) { checkInviteCodeRequest(code, tokenuuid) }

    /** Any JSON answer is handed back, so callers can read success and error_code themselves. */
    suspend fun activateInvite(tokenuuid: String?, code: String, lang: String? = null): Result<CalvenixContactResponse> =
        send("POST", "/invites/activate", tokenuuid, JSONObject().put("code", code).put("lang", lang), { _, _ -> true })
            .mapCatching {
                // Unlike send's default rule, success here defaults to false when the key is
                // absent. Example: a 404 with {"success":false,"error_code":"expired"} still
                // yields Result.success, holding success=false and that error code. Only a
                // transport error, a non-JSON body or an exception from parseCalvenixContact gives
                // a failure.
                CalvenixContactResponse(it.optBoolean("success", false),
                    it.optJSONObject("contact")?.let(::parseCalvenixContact),
                    it.optJSONObject("creatorContact")?.let(::parseCalvenixContact),
                    it.optNullableString("error_code"), it.optNullableString("error_desc"))
            }

    // ── Contacts ──────────────────────────────────────────────────────────────

    suspend fun getContacts(tokenuuid: String?, limit: Int, offset: Int = 0, profileId: Int? = null): Result<CalvenixContactsResponse> =
        getContacts(profileId, limit, offset, tokenuuid)

    /**
     * Each update sends a single field. A null value is written as JSONObject.NULL because
     * org.json's put with plain null removes the key, so updateAutoDelete(token, 7, null) sends
     * {"id":7,"auto_delete_seconds":null}.
     */
    private suspend fun updateContact(token: String, contactId: Int, field: String, value: Any?): Result<Boolean> =
        send("PUT", "/contacts", token, JSONObject().put("id", contactId).put(field, value ?: JSONObject.NULL)).map { true }

    /**
     * The contact id goes in the query string, and the DELETE has no body.
     */
    suspend fun deleteContact(token: String, cid: Int): Result<Boolean> =
        send("DELETE", "/contacts?id=$cid", token).map { true }

    /**
     * Block and unblock differ only in the boolean written to "blocked".
     */
    suspend fun blockContact(token: String, cid: Int): Result<Boolean> = updateContact(token, cid, "blocked", true)

    suspend fun unblockContact(token: String, cid: Int): Result<Boolean> = updateContact(token, cid, "blocked", false)

    suspend fun setMuteNotifications(token: String, cid: Int, nv: Boolean): Result<Boolean> =
        updateContact(token, cid, "mute_notifications", nv)

    /**
     * Passing null sends auto_delete_seconds as JSON null instead of leaving the field out.
     */
    suspend fun updateAutoDelete(token: String, contactId: Int, seconds: Int?): Result<Boolean> =
        updateContact(token, contactId, "auto_delete_seconds", seconds)

    suspend fun updateAutoClearMode(token: String, contactId: Int, mode: String): Result<Boolean> =
        updateContact(token, contactId, "auto_clear_mode", mode)

    suspend fun updateContactEncryptedData(tokenuuid: String, contactId: Int, blob: String): Result<Boolean> =
        updateContact(tokenuuid, contactId, "encrypted_contact_data", blob)

    suspend fun reportContact(token: String, contactId: Int, room: String, reason: String, details: String): Result<Boolean> =
        send("POST", "/contacts/report", token, JSONObject().put("contact_id", contactId).put("room", room)
            .put("reason", reason).put("details", details)).map { true }

    /**
     * memberIds becomes a JSON array, so listOf(3, 5) is sent as [3,5].
     */
    suspend fun createGroup(token: String, groupName: String, memberIds: List<Int>, groupMasterKey: String): Result<Boolean> =
        send("POST", "/groups", token, JSONObject().put("group_name", groupName)
            .put("member_ids", JSONArray(memberIds)).put("master_key", groupMasterKey)).map { true }

    suspend fun updatePresence(token: String, online: Boolean): Result<Boolean> =
        send("PUT", "/presence", token, JSONObject().put("online", online)).map { true }

    /**
     * Leaving presence is the same PUT with online set to false.
     */
    suspend fun leavePresence(token: String): Result<Boolean> = updatePresence(token, false)

    /**
     * token may be null, and then the request carries no Authorization header.
     */
    suspend fun updateCall(token: String?, callId: Int, action: String): Result<Boolean> =
        send("PUT", "/calls", token, JSONObject().put("id", callId).put("action", action)).map { true }

    // ── Messages ──────────────────────────────────────────────────────────────

    suspend fun getMessages(token: String, room: String, before: Long? = null, limit: Int = 50): Result<CalvenixMessagesResponse> =
        send("GET", "/messages?room=${enc(room)}" + (before?.let { "&before=$it" } ?: "") + "&limit=$limit", token)
            .mapCatching { json ->
                val arr = json.optJSONArray("messages") ?: JSONArray()
                // readStatus becomes a map from each key to optLong of its value, which is 0 for a
                // value that is not a number. A missing object gives an empty map, just as a
                // missing messages array gives an empty list.
                val read = json.optJSONObject("readStatus") ?: JSONObject()
                // Messages keep the server's order. getJSONObject throws on an element that is not
                // an object, and mapCatching turns that into a failure.
                CalvenixMessagesResponse(
                    (0 until arr.length()).map { parseCalvenixMessage(arr.getJSONObject(it)) },
                    read.keys().asSequence().associateWith { read.optLong(it) }
                )
            }

    /**
     * When replyId is null, put removes the reply_to_id key, so the body carries no reply field at
     * all.
     */
    suspend fun sendMessage(token: String, room: String, body: String, type: String = "text", replyId: Long? = null): Result<CalvenixSendMessageResponse> =
        send("POST", "/messages", token, JSONObject().put("room", room).put("body", body)
            .put("message_type", type).put("reply_to_id", replyId))
            .mapCatching {
                // success defaults to true here, matching send's default rule, and message is null
                // when the answer has no message object.
                CalvenixSendMessageResponse(it.optBoolean("success", true),
                    it.optJSONObject("message")?.let(::parseCalvenixMessage),
                    it.optNullableString("error_code"), it.optNullableString("error_desc"))
            }

    /**
     * Adds the message id to the given fields object, changing it, and returns the raw answer for
     * callers to map.
     */
    private suspend fun updateMessage(token: String, messageId: Long, fields: JSONObject): Result<JSONObject> =
        send("PUT", "/messages", token, fields.put("id", messageId))

    /**
     * user_status carries the state string exactly as given.
     */
    suspend fun updateMessageState(token: String, messageId: Long, state: String): Result<Boolean> =
        updateMessage(token, messageId, JSONObject().put("user_status", state)).map { true }

    /**
     * The message id goes in the query string, and there is no body.
     */
    suspend fun deleteMessage(token: String, messageId: Long): Result<Boolean> =
        send("DELETE", "/messages?id=$messageId", token).map { true }

    /**
     * Parses the nested message object when there is one, and otherwise treats the whole answer as
     * the message.
     */
    suspend fun updateMessageExtraData(token: String, messageId: Long, extraData: String): Result<CalvenixMessage> =
        updateMessage(token, messageId, JSONObject().put("extra_data", extraData))
            .mapCatching { parseCalvenixMessage(it.optJSONObject("message") ?: it) }

    /**
     * Sends starred as true; unstarMessage sends the same key as false.
     */
    suspend fun starMessage(token: String, messageId: Long): Result<Boolean> =
        updateMessage(token, messageId, JSONObject().put("starred", true)).map { true }

    suspend fun unstarMessage(token: String, messageId: Long): Result<Boolean> =
        updateMessage(token, messageId, JSONObject().put("starred", false)).map { true }

    /**
     * Add and remove share the reaction key and differ only in reaction_action.
     */
    suspend fun addReaction(token: String, messageId: Long, emoji: String): Result<Boolean> =
        updateMessage(token, messageId, JSONObject().put("reaction", emoji).put("reaction_action", "add")).map { true }

    suspend fun removeReaction(token: String, messageId: Long, emoji: String): Result<Boolean> =
        updateMessage(token, messageId, JSONObject().put("reaction", emoji).put("reaction_action", "remove")).map { true }

    /**
     * The server receives the room together with the id of the last message read in it.
     */
    suspend fun markMessagesRead(token: String, room: String, lastMessageId: Long): Result<Boolean> =
        send("POST", "/messages/read", token, JSONObject().put("room", room).put("last_read_message_id", lastMessageId)).map { true }

    /**
     * type is passed through unchanged.
     */
    suspend fun clearChat(token: String, room: String, type: String): Result<Boolean> =
        send("POST", "/messages/clear", token, JSONObject().put("room", room).put("type", type)).map { true }

    // ── Files ─────────────────────────────────────────────────────────────────

    suspend fun downloadEncryptedFile(token: String?, url: String?, onProgress: ((Float) -> Unit)? = null): Result<ByteArray> =
        if (url == null) Result.failure(Exception("Download failed: no file URL"))
        else withContext(Dispatchers.IO) { downloadEncryptedFileRequest(url, token, onProgress) }

    /** Posts the encrypted bytes to {base}/files and returns the URL the server gives the file. */
    suspend fun uploadEncryptedFile(token: String?, bytes: ByteArray, fileName: String, onProgress: ((Float) -> Unit)? = null): Result<String> =
        withContext(Dispatchers.IO) {
            // The upload uses its own connection instead of send because the body is raw bytes and
            // progress has to be reported while writing.
            try {
                val startTime = System.currentTimeMillis()
                // The file name is form-encoded into the query; the body carries only the bytes.
                val url = URL("$baseUrl/files?name=${enc(fileName)}")
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    // These limits are longer than send's 10 seconds: 15 seconds to connect and 60
                    // for each read.
                    connectTimeout = 15000
                    readTimeout = 60000
                    requestMethod = "POST"
                    doOutput = true
                    // Fixed-length streaming sets Content-Length to bytes.size and lets the
                    // connection stream the body instead of buffering it, so exactly that many
                    // bytes must be written.
                    setFixedLengthStreamingMode(bytes.size)
                    setRequestProperty("Content-Type", "application/octet-stream")
                    setRequestProperty("Accept", "application/json")
                    if (token != null) setRequestProperty("Authorization", "Bearer $token")
                }
                // Logged without a body, since the payload is binary.
                CalvenixLogger.api("POST", url.toString(), null, null)
                connection.outputStream.use { output ->
                    var sent = 0
                    // Starts at -1 so that the first chunk always triggers a progress report.
                    var lastPct = -1
                    // With an empty array the loop never runs, so there is no callback and no
                    // division by zero.
                    while (sent < bytes.size) {
                        // Chunks are at most 8192 bytes. Example: 20000 bytes go out as 8192, 8192
                        // and 3616, which gives percentages 40, 81 and 100 and callbacks with
                        // 0.4096, 0.8192 and 1.0.
                        val n = minOf(8192, bytes.size - sent)
                        output.write(bytes, sent, n)
                        sent += n
                        // Multiplying as Long keeps sent * 100 from overflowing Int once sent
                        // passes about 21 million bytes.
                        val pct = (sent.toLong() * 100 / bytes.size).toInt()
                        // Reports only when the whole percent changes, so there is at most one
                        // callback per percent whatever the file size.
                        if (onProgress != null && pct != lastPct) {
                            lastPct = pct
                            // The callback runs on the Main dispatcher, and writing waits until it
                            // returns.
                            withContext(Dispatchers.Main) { CalvenixApiClientUploadProgress(onProgress, sent.toFloat() / bytes.size)() }
                        }
                    }
                }
                // Reading the code finishes the upload, and it must come before readResponse.
                val responseCode = connection.responseCode
                val responseStr = readResponse(connection)
                CalvenixLogger.apiResponse("POST", url.toString(), responseCode, responseStr, System.currentTimeMillis() - startTime)
                // A body that is not JSON becomes an empty object, so the error message falls back
                // to the status code.
                val json = try { JSONObject(responseStr) } catch (e: Exception) { JSONObject() }
                val fileUrl = json.optNullableString("url")
                // Success needs both a 2xx code and a url in the answer; for example, 200 with {}
                // fails with "Upload failed: Code 200".
                if (responseCode in 200..299 && fileUrl != null) Result.success(fileUrl)
                else Result.failure(Exception(json.optNullableString("error_desc") ?: "Upload failed: Code $responseCode"))
            } catch (e: Exception) {
                // Any thrown exception, including a timeout while streaming, is logged and
                // returned as a failure.
                CalvenixLogger.e("API", "uploadEncryptedFile failed: ${e.message}", e)
                Result.failure(e)
            }
        }

    /** Stores a new SecureBox item; encryptedData is the vault blob of its body. */
    suspend fun createSecureBoxItem(token: String, category: String, encryptedData: String): Result<CalvenixSecureBoxItem> =
        send("POST", "/securebox", token, JSONObject().put("category", category).put("encrypted_data", encryptedData))
            .mapCatching { parseSecureBoxItem(it.optJSONObject("item") ?: it) }

    /** Replaces the vault blob of one SecureBox item. */
    suspend fun updateSecureBoxItem(token: String, id: Int, encryptedData: String): Result<CalvenixSecureBoxItem> =
        send("PUT", "/securebox", token, JSONObject().put("id", id).put("encrypted_data", encryptedData))
            .mapCatching { parseSecureBoxItem(it.optJSONObject("item") ?: it) }

    /** Deletes one SecureBox item, with its stored file if it has one. */
    suspend fun deleteSecureBoxItem(token: String, id: Int): Result<Boolean> =
        send("DELETE", "/securebox?id=$id", token).map { true }

    /** Copies a chat attachment into SecureBox under its new encrypted envelope. */
    suspend fun copySecureBoxFile(token: String, sourceFileId: String, category: String, encryptedEnvelope: String, plaintextSize: Long): Result<CalvenixSecureBoxItem> =
        send("POST", "/securebox/copy-file", token, JSONObject().put("source_file_id", sourceFileId)
            .put("category", category).put("encrypted_data", encryptedEnvelope).put("size", plaintextSize))
            .mapCatching { parseSecureBoxItem(it.optJSONObject("item") ?: it) }

}
