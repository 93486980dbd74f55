/*
 * Immutable value that pairs a reason key with a label key and a fallback string.
 */
package com.calvenix.app.ui.main

internal data class ReportReason(
    val key: String,
    val labelKey: String,
    val fallback: String,
)
