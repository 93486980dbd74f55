/*
 * Bundles a language's code, flag and name into one record compared by value.
 */
package com.calvenix.app.ui.locales

data class CalvenixLanguage(val code: String, val flag: String, val name: String)
