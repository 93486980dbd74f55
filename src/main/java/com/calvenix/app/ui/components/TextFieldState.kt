package com.calvenix.app.ui.components

/** The look of a DarkCalvenixTextField: plain, accepted (green) or refused (red). */
enum class TextFieldState { NORMAL, SUCCESS, ERROR }
