/*
 * Names three kinds of call ending: normal, busy, or failure.
 */
package com.calvenix.app.ui.call

enum class CallEndKind {
    NORMAL,
    BUSY,
    FAIL,
}
