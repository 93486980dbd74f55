/*
 * Pairs each category with its wire string and parses such strings back into a category.
 */
package com.calvenix.app.ui.main.securebox

enum class SecureCategory(val wire: String) {
    VAULT("vault"),
    GALLERY("gallery"),
    FILES("files");

    companion object {
        /**
         * Null or unknown strings become VAULT.
         */
        fun fromWire(s: String?): SecureCategory = when (s) {
            "gallery" -> GALLERY
            "files" -> FILES
            else -> VAULT
        }
    }
}
