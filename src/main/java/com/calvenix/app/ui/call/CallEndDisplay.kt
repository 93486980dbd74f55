/*
 * Names four outcomes a finished call can display, visible only within this module.
 */
package com.calvenix.app.ui.call

internal enum class CallEndDisplay {
    ENDED,
    MISSED,
    DECLINED,
    FAILED,
}
