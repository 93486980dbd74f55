/*
 * A content-type function that returns null for every item.
 */
package com.calvenix.app.ui.main

internal object NoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
