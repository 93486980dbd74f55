/*
 * Holds one timeout option: its index, a label key with fallback text, an icon, and a danger flag
 * that defaults to false.
 */
package com.calvenix.app.ui.security

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TimeoutChoice(
    val index: Int,
    val labelKey: String,
    val labelFallback: String,
    val icon: ImageVector,
    val danger: Boolean = false
)
