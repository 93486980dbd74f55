package com.calvenix.app.ui.theme

// The other spellings that the screens import (a file of their own, so the JVM getters differ).
val CalvenixTypography = calvenixTypography
val calvenixLogoPurple = CalvenixLogoPurple
val darkGlass = DarkGlass
val darkGlassBrd = DarkGlassBrd
val darkInk = DarkInk
val darkMuted = DarkMuted
val darkCyan = DarkCyan
val darkViolet = DarkViolet
val darkBlue = DarkBlue
val darkGreen = DarkGreen
val darkLine = DarkLine
val darkRed = DarkRed
