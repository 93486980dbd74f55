package com.calvenix.shared.locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared locale state the cross-platform layer and platform-layer agree on.
 *
 * The shared layer only needs to know "the current language" to pick the
 * right client-side string set.
 */
object SharedLocaleState {

    /**
     * Until setLanguage runs, getString returns defaults only.
     */
    private val _currentLanguage = MutableStateFlow("en")
    val currentLanguage: StateFlow<String> = _currentLanguage.asStateFlow()

    /** Cache of UI string values per language, set by the platform layer. */
    private val stringsCache = mutableMapOf<String, Map<String, String>>()

    fun setLanguage(lang: String) {
        _currentLanguage.value = lang
    }

    /**
     * Caches the UI string map for a given language.
     */
    fun setStrings(lang: String, strings: Map<String, String>) {
        // Replaces any earlier map for this language wholesale rather than merging keys.
        stringsCache[lang] = strings
    }

    /**
     * Returns the translated string for a given key in the current language.
     * Falls back to the provided default (always US English).
     */
    fun getString(key: String, defaultUS: String): String {
        val lang = _currentLanguage.value
        // English never consults stringsCache, so a map cached under "en" is ignored and the
        // caller's default is always returned.
        if (lang == "en") return defaultUS
        // A language with no cached map, or a key missing from its map, both fall back to
        // defaultUS.
        return stringsCache[lang]?.get(key) ?: defaultUS
    }

    /**
     * Converts an ISO 3166-1 alpha-2 country code to a supported language.
     */
    fun countryToLanguage(countryCode: String): String = when (countryCode.uppercase()) {
        "RU", "UA", "BY", "KZ" -> "ru"
        "GR", "CY" -> "gr"
        else -> "en"
    }

    /**
     * Converts an OS locale language to a supported language.
     */
    fun osLocaleToLanguage(localeLanguage: String): String = when (localeLanguage.lowercase()) {
        "ru", "uk", "be" -> "ru"
        "el" -> "gr"
        else -> "en"
    }
}
