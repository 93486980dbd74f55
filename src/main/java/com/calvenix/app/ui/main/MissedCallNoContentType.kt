/*
 * Content-type function that returns null for every item.
 */
package com.calvenix.app.ui.main

internal object MissedCallNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
