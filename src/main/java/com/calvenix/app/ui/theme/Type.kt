/*
 * Builds the app's Material 3 typography. The two headline styles and the separate logo style use
 * the Space Grotesk family loaded from the font resource, and the three body styles keep the
 * default family and set only size and line height.
 */
package com.calvenix.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calvenix.app.R

/** The display font: headlines, the logo and the invite guide. */
val calvenixFontSpaceGrotesk = FontFamily(Font(R.font.space_grotesk))

/**
 * Only headlineLarge and headlineMedium get the display font. Any style not named here keeps its
 * Material 3 default.
 */
val calvenixTypography = Typography(
    headlineLarge = TextStyle(fontFamily = calvenixFontSpaceGrotesk, fontWeight = FontWeight.Bold, fontSize = 28.sp, lineHeight = 34.sp),
    headlineMedium = TextStyle(fontFamily = calvenixFontSpaceGrotesk, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
)

/** The typography of CalvenixTheme. */
val Typography = calvenixTypography

/**
 * This style is not part of calvenixTypography, so it has to be applied directly. At 30 sp it is
 * larger than headlineLarge's 28 sp.
 */
val calvenixLogoStyle = TextStyle(fontFamily = calvenixFontSpaceGrotesk, fontWeight = FontWeight.Bold, fontSize = 30.sp, letterSpacing = 1.sp)
