/*
 * Private three-value scale running from REQUIRED to OPTIONAL.
 */
package com.calvenix.app.ui.main

private enum class PermLevel { REQUIRED, RECOMMENDED, OPTIONAL }
