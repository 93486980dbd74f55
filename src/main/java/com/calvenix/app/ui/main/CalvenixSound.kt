/*
 * Pairs a sound resource string with the label shown for it.
 */
package com.calvenix.app.ui.main

data class CalvenixSound(
    val res: String,
    val label: String
)
