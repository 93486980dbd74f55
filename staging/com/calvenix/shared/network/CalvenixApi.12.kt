package com.calvenix.shared.network

import com.calvenix.shared.model.CalvenixContact
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

class CalvenixApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient
) {
    /**
     * Decode a list from a response body that can be shaped several ways: a bare JSON
     * array, an object holding the list under one of [keys], or an object with some
     * other array-valued entry. Any other object decodes to an empty list.
     */
    private inline fun <reified T> decodeList(text: String, vararg keys: String): List<T> {
        // Only the first non-blank character is checked, so leading whitespace still counts as an
        // array body.
        if (text.trimStart().startsWith("[")) {
            return json.decodeFromString(ListSerializer(serializer<T>()), text)
        }
        // A body that is neither an array nor an object throws, and the caller turns that into a
        // failure.
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        for (k in keys) {
            val el = obj[k]
            // The first listed key that is present wins, even if a later key holds data; a present
            // key whose value is not an array throws here.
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
        return try {
            val response = client.get {
                url("$baseUrl/contacts")
                parameter("profile_id", profileId)
                header("Authorization", "Bearer $tokenuuid")
            }
            // Only status 200 counts as success, so other 2xx codes such as 204 also become
            // failures.
            if (response.status.value == 200) {
                val text = response.bodyAsText()
                val list = decodeList<CalvenixContact>(text, "contacts")
                Result.success(list)
            } else {
                Result.failure(Exception("Fetch contacts error: Code ${response.status.value}"))
            }
        } catch (e: Exception) {
            // Network and decoding errors are returned as failures, not thrown.
            Result.failure(e)
        }
    }

}
