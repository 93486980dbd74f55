package com.calvenix.app.ui.main.securebox

/** How a field's value is entered. */
enum class VaultFieldKind {
    /** single-line text */
    LINE,
    /** multi-line free text (notes, description) */
    MULTILINE,
    /** a secret (password, CVC, PIN, …) */
    SECRET
}
