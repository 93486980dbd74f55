package com.calvenix.app.ui.main.securebox

/** The keyboard to open for a field. */
enum class VaultKeyboard { TEXT, NUMBER, EMAIL, URL }
