/*
 * Maps auto-delete timer choices to seconds; OFF carries null for no timer.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.Composable

import com.calvenix.app.ui.locales.CalvenixLocaleManager

// ── Auto-delete options ────────────────────────────────────────────────────────

internal enum class AutoDeleteOption(val seconds: Int?, val enLabel: String) {
    OFF(null, "Off"),
    SEC_30(30, "30 seconds"),
    MIN_2(120, "2 minutes"),
    MIN_5(300, "5 minutes"),
    MIN_30(1800, "30 minutes"),
    HOUR_1(3600, "1 hour"),
    HOUR_24(86400, "24 hours"),
    DAYS_7(604800, "7 days");

    /**
     * The key comes from the constant's name, so MIN_5 looks up [CS_AD_MIN_5] and falls back to "5
     * minutes".
     */
    @Composable
    fun label(): String = CalvenixLocaleManager.zString("[CS_AD_${name}]", enLabel)

    companion object {
        fun fromSeconds(seconds: Int?): AutoDeleteOption {
            if (seconds == null) return OFF
            // A value with no exact match, such as 45, yields OFF rather than failing.
            return entries.firstOrNull { it.seconds == seconds } ?: OFF
        }
    }
}
