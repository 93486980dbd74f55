/*
 * Reports the platform name as a constant Android string.
 */
package com.calvenix.shared

fun getPlatformName(): String {
    return "Android"
}
