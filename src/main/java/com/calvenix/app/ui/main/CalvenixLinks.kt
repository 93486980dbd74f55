package com.calvenix.app.ui.main

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Link handling for Calvenix message bodies.
 */
internal object CalvenixLinks {

    /**
     * Matches scheme-prefixed and www-prefixed URLs inside message text.
     */
    val REGEX = Regex("""((?:https?|ftp)://[^\s<>"']+|www\.[^\s<>"']+)""", RegexOption.IGNORE_CASE)

    /** True if [text] contains a URL anywhere. */
    fun hasLink(text: String): Boolean = REGEX.containsMatchIn(text)

    /**
     * Anchored at the start and accepts any scheme followed by "://", not only http or ftp.
     * "mailto:x" has no "//" and so does not match.
     */
    private val SCHEME = Regex("""^[a-zA-Z][a-zA-Z0-9+.\-]*://""")

    /**
     * The form a link is *shown* in: the leading scheme including "://" is
     * removed ("https://x" -> "x"); text without a scheme is left unchanged.
     */
    fun safeForm(url: String): String = url.replace(SCHEME, "")

    /**
     * The form opened in the browser: the URL as is if it has a scheme,
     * otherwise prefixed with https://.
     */
    fun browserForm(url: String): String =
        if (SCHEME.containsMatchIn(url)) url else "https://$url"
}
