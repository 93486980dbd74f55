package com.calvenix.app.ui.main.securebox

/** A record template: a [title] (English fallback, [i18nKey] its translation key), an [icon] key, and ordered [fields]. */
data class VaultTemplate(
    val key: String,
    val title: String,
    val i18nKey: String,
    val icon: String,
    val fields: List<VaultFieldDef>
)
