/*
 * Holds the app's UI language as observable state, saves it in shared preferences, and serves
 * translated strings from JSON assets. init restores a saved choice, or on first launch runs a
 * background country look-up that either confirms English or raises a prompt flag for the UI.
 * confirmLanguage and setLanguage write the current-language flow, and zString and getZString read
 * it, loading and caching one asset map per non-English language. English never loads an asset;
 * the callers' default strings are the English text.
 */
package com.calvenix.app.ui.locales

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import java.io.InputStreamReader
import java.util.Locale
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject


object CalvenixLocaleManager {
    val SUPPORTED_LANGUAGES = listOf(
        CalvenixLanguage("en", "🇺🇸", "English"),
        CalvenixLanguage("gr", "🇬🇷", "Ελληνικά"),
        CalvenixLanguage("ru", "🇷🇺", "Русский")
    )

    /**
     * Unknown codes fall back to the first entry, so "de" yields "en"; every code stored or
     * emitted by this object passes through here.
     */
    fun languageFor(code: String): CalvenixLanguage =
        SUPPORTED_LANGUAGES.firstOrNull { it.code == code } ?: SUPPORTED_LANGUAGES.first()

    private val _currentLanguage = MutableStateFlow("en")
    val currentLanguage: StateFlow<String> = _currentLanguage.asStateFlow()

    private val _needsLanguagePrompt = MutableStateFlow(false)
    val needsLanguagePrompt: StateFlow<Boolean> = _needsLanguagePrompt.asStateFlow()

    private val _detectedLanguage = MutableStateFlow("en")
    val detectedLanguage: StateFlow<String> = _detectedLanguage.asStateFlow()

    private val _isDetectingLanguage = MutableStateFlow(false)
    val isDetectingLanguage: StateFlow<Boolean> = _isDetectingLanguage.asStateFlow()

    /**
     * Set by init; while null, writers fall back to a context passed by the caller.
     */
    private var sharedPrefs: SharedPreferences? = null

    private const val PREFS_NAME = "calvenix_prefs"
    private const val KEY_PROMPTED = "has_prompted_lang"
    private const val KEY_LANG = "language"

    /**
     * A failed load is cached as an empty map, so the asset is not read again.
     */
    private val stringsCache = mutableMapOf<String, Map<String, String>>()

    private var isInitialized = false

    fun init(context: Context) {
        // Later calls return at once, so the first context's application context is kept and
        // detection starts at most once per process.
        if (isInitialized) return
        isInitialized = true
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPrefs = prefs

        val hasPrompted = prefs.getBoolean(KEY_PROMPTED, false)
        val savedLang = prefs.getString(KEY_LANG, "en") ?: "en"

        // Only confirmLanguage sets KEY_PROMPTED, so a language saved by setLanguage alone is not
        // restored here.
        if (hasPrompted) {
            _currentLanguage.value = savedLang
        } else {
            _isDetectingLanguage.value = true
            // IO dispatcher because detection blocks on the network; this scope is not tied to any
            // lifecycle.
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                try {
                    val lang = detectLanguage(context)
                    _detectedLanguage.value = lang
                    // If English is detected, save and proceed instantly.
                    if (lang == "en") {
                        confirmLanguage("en", context)
                    } else {
                        // A non-English result does not switch the UI; English stays until the
                        // user confirms detectedLanguage through the prompt.
                        _currentLanguage.value = "en" // Default to English
                        _needsLanguagePrompt.value = true
                    }
                } finally {
                    // Clears the flag on success or exception; whichever of this and the timer
                    // runs first clears it.
                    _isDetectingLanguage.value = false
                }
            }
            // Clears the detecting flag after 3 seconds even if detection is still running.
            scope.launch {
                kotlinx.coroutines.delay(3000)
                _isDetectingLanguage.value = false
            }
        }
    }

    private fun detectLanguage(context: Context): String {
        // Uses the IP-based country lookup; the OS locale is not consulted
        return detectLanguageIP()
    }

    private fun detectLanguageOS(): String {
        val locale = Locale.getDefault()
        return when (locale.language.lowercase()) {
            "ru", "be", "uk" -> "ru"
            "el" -> "gr"
            else -> "en"
        }
    }

    private fun detectLanguageIP(): String {
        return try {
            // The calvenix.geo.url system property points the look-up at another server.
            val url = java.net.URL((System.getProperty("calvenix.geo.url") ?: "https://geo.sample-host.example") + "/api/geo")
            val conn = url.openConnection() as java.net.HttpURLConnection
            // Connect and read are each limited to 3 s, the same span as the timer in init.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            if (conn.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                val res = conn.inputStream.bufferedReader().use { it.readText() }
                val json = org.json.JSONObject(res)
                // A body of {"country":"cy"} becomes "CY" and maps to "gr"; a non-200 status, a
                // missing field, a timeout or a parse error gives "en".
                val country = json.optString("country", "").uppercase()
                when (country) {
                    "GR", "CY" -> "gr"
                    "RU", "UA", "BY", "KZ" -> "ru"
                    else -> "en"
                }
            } else {
                "en"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "en"
        }
    }

    fun confirmLanguage(lang: String, context: Context) {
        // Unknown codes are normalized, so they are saved as "en".
        val safe = languageFor(lang).code
        val prefs = sharedPrefs ?: context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes in the background; the flow updates below take effect immediately.
        prefs.edit()
            .putBoolean(KEY_PROMPTED, true)
            .putString(KEY_LANG, safe)
            .apply()
        _currentLanguage.value = safe
        _needsLanguagePrompt.value = false
    }

    /**
     * Leaves KEY_PROMPTED and the prompt flag untouched; with neither prefs nor a context the
     * change lives only in memory.
     */
    fun setLanguage(lang: String, context: Context? = null) {
        val safe = languageFor(lang).code
        _currentLanguage.value = safe
        // Persists with the prefs captured in init(), else with the given context if any.
        val prefs = sharedPrefs ?: context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs?.edit()?.putString(KEY_LANG, safe)?.apply()
    }

    private fun loadLanguage(context: Context, lang: String): Map<String, String> {
        if (lang == "en") return emptyMap() // Falls back to hardcoded Composable literals for English
        return stringsCache[lang] ?: run {
            val map = try {
                // Reads assets/locales/<lang>.json as a flat object of key to string; a missing
                // file or bad JSON ends in the catch, making every lookup return its default.
                val json = context.assets.open("locales/$lang.json").use {
                    InputStreamReader(it).readText()
                }
                val obj = JSONObject(json)
                val m = mutableMapOf<String, String>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    m[k] = obj.getString(k)
                }
                m
            } catch (e: Exception) {
                e.printStackTrace()
                emptyMap<String, String>()
            }
            stringsCache[lang] = map
            map
        }
    }

    /**
     * Composable lookup; recomposes when the language changes via collectAsState.
     */
    @Composable
    fun zString(key: String, defaultUS: String): String {
        // collectAsState subscribes the calling composition, so a language change recomposes it
        // with the new text.
        val lang = currentLanguage.collectAsState().value
        val context = LocalContext.current
        if (lang == "en") return defaultUS
        val strings = loadLanguage(context, lang)
        return strings[key] ?: defaultUS
    }

    /**
     * Non-Composable lookup using the current language.
     */
    fun getZString(context: Context?, key: String, defaultUS: String): String {
        // Reads the value once; the result does not follow later language changes.
        val lang = currentLanguage.value
        if (lang == "en") return defaultUS
        // Without a context no asset can be read, so the English default is returned even when
        // another language is active.
        if (context == null) return defaultUS
        val strings = loadLanguage(context, lang)
        return strings[key] ?: defaultUS
    }
}
