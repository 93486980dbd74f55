package com.calvenix.network

import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * Client per le API del backend.
 */
class CalvenixApiClient(private val context: android.content.Context) {

    public data class RateLimit(
        val maxRequests: Int,
        val windowMs: Long,
        val type: String
    )

    private val baseUrlProd = "https://backend.example"
    private val baseUrlDev = "https://backend.example"
    /**
     * Evaluated on each access; debug builds or CALVENIX_ENV_DEV select the dev URL.
     */
    val baseUrl: String get() {
        val envDev = com.calvenix.android.BuildConfig.CALVENIX_ENV_DEV
        return if (com.calvenix.android.BuildConfig.DEBUG || envDev) baseUrlDev else baseUrlProd
    }
    private val sessionManager = CalvenixSecureSessionManager(context)


    /**
     * Costruisce l'URL per la foto del profilo di un amico.
     */
    fun getAvatarUrl(identifier: String?): String {
        // Null or blank gives an empty string, not a URL.
        if (identifier.isNullOrBlank()) return ""
        // "http" also matches "https"; full URLs are kept, paths starting with "/" get baseUrl
        // prepended.
        if (identifier.startsWith("http") || identifier.startsWith("/")) {
            return if (identifier.startsWith("http")) identifier else "$baseUrl$identifier"
        }
        // A bare identifier such as "42" becomes baseUrl + "/assets/profile_photos/42.png".
        return "$baseUrl/assets/profile_photos/$identifier.png"
    }

    internal fun readResponse(connection: HttpURLConnection): String {
        // Codes 400 and above read errorStream so error bodies can still be parsed.
        val isError = connection.responseCode >= 400
        val stream = if (isError) connection.errorStream else connection.inputStream
        // With no stream, "{}" is returned so callers can always build a JSONObject.
        return stream?.bufferedReader()?.use { it.readText() } ?: "{}"
    }

    internal fun optNullableString(json: JSONObject, name: String): String? {
        // Missing keys and JSON null both give null instead of text.
        return if (!json.has(name) || json.isNull(name)) null else json.optString(name)
    }

    val activityService = CalvenixApiClientActivityService(this)

    val sessionService = CalvenixApiClientSessionService(this)

    private val avatarService = CalvenixApiClientAvatarService(this)

}
