/*
 * Lists the four attachment choices, each pairing a bracketed lookup key with its English fallback
 * label.
 */
package com.calvenix.app.ui.main

// ── Attach option ──────────────────────────────────────────────────────────────

internal enum class AttachOption(val labelKey: String, val labelDefault: String) {
    GALLERY("[CHAT_ATT_GALLERY]", "Gallery"),
    CAMERA("[CHAT_ATT_CAMERA]", "Camera"),
    FILE("[CHAT_ATT_FILE]", "File"),
    LOCATION("[CHAT_ATT_LOCATION]", "Location")
}
