package com.calvenix.app.ui.signing

/** Locale strings for the crypto-phrase verification screen. */
data class CPStrings(
    val title: String,
    val lede: String,
    val label: String,
    val placeholder: String,
    val hint: String,
    val cta: String,
    val reminder: String,
    val errEmpty: String,
    val errSession: String,
    val errWrong: String,
)
