/*
 * Defines fixed colour constants as 0xAARRGGBB values in three groups. The base group feeds the
 * Material dark scheme. The Calvenix group holds light tones. The Dark group includes translucent
 * glass and line tones.
 */
package com.calvenix.app.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryBlue = Color(0xFF1E88E5)
val PrimaryDark = Color(0xFF1565C0)
val BackgroundDark = Color(0xFF121212)
val SurfaceDark = Color(0xFF1E1E1E)
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFAAAAAA)
val ErrorRed = Color(0xFFCF6679)
val SuccessGreen = Color(0xFF4CAF50)

val CalvenixTextDark = Color(0xFF111928)
val CalvenixTextGray = Color(0xFF6B7280)
val CalvenixPrimaryBlue = Color(0xFF1A56DB)
val CalvenixSecondaryBlue = Color(0xFF1C64F2)
val CalvenixPrimaryGreen = Color(0xFF057A55)
val CalvenixInputBg = Color(0xFFF9FAFB)
val CalvenixBorder = Color(0xFFE5E7EB)
val CalvenixSuccessBg = Color(0xFFF3FAF7)
val CalvenixSuccessIcon = Color(0xFF0E9F6E)
val CalvenixErrorBg = Color(0xFFFDF2F2)
val CalvenixErrorIcon = Color(0xFFE02424)
val CalvenixLogoPurple = Color(0xFF4A1D96)
val CalvenixWhite = Color(0xFFFFFFFF)

val DarkBg = Color(0xFF070B14)
val DarkBg2 = Color(0xFF0B1120)
/**
 * Alpha 0x8C is 140 of 255, about 55% opaque. The border and line tones below use 0x29 (about 16%)
 * and 0x1F (about 12%).
 */
val DarkGlass = Color(0x8C141C2E)
val DarkGlassBrd = Color(0x2978A0FF)
val DarkInk = Color(0xFFEAF0FF)
val DarkMuted = Color(0xFF9AA6C4)
val DarkCyan = Color(0xFF36E6E0)
val DarkViolet = Color(0xFF8B6BFF)
val DarkBlue = Color(0xFF4D8BFF)
val DarkGreen = Color(0xFF2EE6A6)
val DarkLine = Color(0x1F8CA5DC)
val DarkRed = Color(0xFFFF6B81)
val DarkAmber = Color(0xFFFFCF6B)
val DarkGray = Color(0xFF6F7BA0)
