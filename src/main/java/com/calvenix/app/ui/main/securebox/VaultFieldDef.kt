package com.calvenix.app.ui.main.securebox

/**
 * One field of a record template. [label] is an English fallback; [i18nKey] is its translation key.
 */
data class VaultFieldDef(
    val key: String,
    val label: String,
    val i18nKey: String,
    val kind: VaultFieldKind = VaultFieldKind.LINE,
    val keyboard: VaultKeyboard = VaultKeyboard.TEXT
)
